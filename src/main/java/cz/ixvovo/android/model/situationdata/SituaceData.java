/*
 * Serializable holder that pairs a total count with an array of SituacePolozka items; nothing
 * checks that the two agree.
 */
package cz.ixvovo.android.model.situationdata;

import java.io.Serializable;

public class SituaceData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	public int CelkovyPocetPolozek;
	public SituacePolozka[] Polozky;

}
