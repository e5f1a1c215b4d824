/*
 * Response shape adding Datum, MenaID, SazbaDPH, a TypPaliva ID and name, and Nazev to the
 * CallRoot fields.
 */
package cz.ixvovo.android.model;

public class CallVydajVychoziHodnoty extends CallRoot {
	public String Datum;
	public String MenaID;
	public double SazbaDPH;
	public int TypPalivaID;
	public String TypPalivaNazev;
	public String Nazev;

}
