/*
 * Serializable record of one external device attached to a vehicle, with a three-state stav that
 * starts as unknown. getStateText turns that state into a string resource ID for display.
 */
package cz.ixvovo.android.model;

import cz.ixvovo.android.R;

import java.io.Serializable;

public class ExterniZarizeni implements Serializable{
    private static final long serialVersionUID = 965148981896726167L;
    public enum StavExternihoZarizeni{on, off, unknown};

    public boolean vybrane;
	public boolean Povoleno;
	public int Typ;
	public String Nazev;
	public int vozidloId;
	public String lastInfoDate;
    public StavExternihoZarizeni stav = StavExternihoZarizeni.unknown;

    /**
     * Returns an R.string ID, not the text itself; unknown falls through to the default branch.
     */
    public int getStateText() {
        switch (stav) {
            case off:
                return R.string.extarnalUnitOff;
            case on:
                return R.string.extarnalUnitOn;
            default:
                return R.string.extarnalUnitUnknown;
        }
    }
}
