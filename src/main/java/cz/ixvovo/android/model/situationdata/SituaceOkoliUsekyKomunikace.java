/*
 * Groups an array of SituaceOkoliUsekyUsek entries under one KomunikaceID and KomunikaceNazev, all
 * as unchecked public fields.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceOkoliUsekyKomunikace {
	public SituaceOkoliUsekyUsek[] Useky;
	public int KomunikaceID;
	public String KomunikaceNazev;
}
