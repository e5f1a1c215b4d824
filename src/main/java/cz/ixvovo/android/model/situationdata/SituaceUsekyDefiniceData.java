/*
 * Wraps an array of SituaceUsekyDefiniceUsek entries; the array stays null unless a caller sets
 * it.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceUsekyDefiniceData {
	
	public SituaceUsekyDefiniceUsek[] Useky;
}
