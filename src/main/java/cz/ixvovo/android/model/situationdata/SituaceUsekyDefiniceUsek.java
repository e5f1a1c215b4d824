/*
 * Links one UsekID to an array of SituaceUsekyDefiniceUsekBod points, kept in array order.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceUsekyDefiniceUsek{
	public int UsekID;
	public SituaceUsekyDefiniceUsekBod[] Body;
}
