/*
 * Driver entry holding a UUID and a text; toString returns Hodnota, which is null if unset.
 */
package cz.ixvovo.android.model;

import java.util.UUID;

public class Ridic {
	public UUID ID;
	public String Hodnota;
	
	@Override
	public String toString() {
		return this.Hodnota;
	}
	
	
}
