/*
 * Serializable entry with its own serialVersionUID of 2, carrying a KomunikaceID, a
 * KomunikaceNazev, one double Propustnost and an int PocetUseku.
 */
package cz.ixvovo.android.model.situationdata;

import java.io.Serializable;

public class SituacePolozka implements Serializable {
	
	private static final long serialVersionUID = 2L;
	
	
	public int KomunikaceID;
	public String KomunikaceNazev;
	public double Propustnost;
	public int PocetUseku;

}
