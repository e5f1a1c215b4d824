/*
 * Response shape adding an array of Pozice records to the CallRoot session and status fields.
 */
package cz.ixvovo.android.model;

public class CallAktualniPoziceViceVozidel extends CallRoot {
	public Pozice[] Pozice;
}
