/*
 * ID and text pair whose toString returns the text Hodnota.
 */
package cz.ixvovo.android.model;

public class Ucel {
	public String ID;
	public String Hodnota;
	
	@Override
	public String toString() {
		return this.Hodnota;
	}
}
