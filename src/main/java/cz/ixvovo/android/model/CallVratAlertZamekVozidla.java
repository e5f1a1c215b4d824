/*
 * Response shape with a boxed Boolean Stav that stays null until set, so a missing value differs
 * from false.
 */
package cz.ixvovo.android.model;

public class CallVratAlertZamekVozidla extends CallRoot {
	public Boolean Stav = null;
}
