/*
 * Response shape adding a single Pozice to the CallRoot session and status fields.
 */
package cz.ixvovo.android.model;

public class CallPoziceResult extends CallRoot {
	public Pozice Pozice;
}
