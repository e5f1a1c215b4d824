/*
 * Response shape whose VozidloID starts at -1, so an unset ID differs from any non-negative one.
 */
package cz.ixvovo.android.model;

public class CallVychoziVozidloIDResult extends CallRoot {
	public int VozidloID = -1;
}
