/*
 * Response shape with a double Stav that reads 0 when nothing sets it.
 */
package cz.ixvovo.android.model;

public class CallStav extends CallRoot {
	public double Stav = 0;
}
