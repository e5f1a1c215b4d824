/*
 * A single point stored as two doubles, sirka and delka, with no range checks or logic.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceUsekyDefiniceUsekBod{
	public double sirka;
	public double delka;

}
