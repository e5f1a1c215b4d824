/*
 * Response shape whose boxed Float Stav stays null when no value arrives, so a missing reading
 * differs from zero.
 */
package cz.ixvovo.android.model;

public class CallStavTachometru extends CallRoot{
	public Float Stav = null;
}
