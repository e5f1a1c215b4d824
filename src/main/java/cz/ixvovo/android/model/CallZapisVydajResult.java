/*
 * Response shape adding a VydajID and a Chyby string array to the CallRoot fields.
 */
package cz.ixvovo.android.model;

public class CallZapisVydajResult extends CallRoot{
	public int VydajID;
	public String[] Chyby;
}
