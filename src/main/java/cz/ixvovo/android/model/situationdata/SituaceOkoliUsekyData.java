/*
 * Plain container for an array of SituaceOkoliUsekyKomunikace entries; unlike SituaceData it is
 * not Serializable.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceOkoliUsekyData {
	public SituaceOkoliUsekyKomunikace[] Komunikace;

}
