/*
 * Lists the analytics action events, each carrying the Czech label that toString returns and
 * GAHelper sends as the event action.
 */
package cz.ixvovo.android.common;

public enum GAAction {

	Prihlaseni("Přihlášení z login screenu"),
	UlozeniZmenTrasy("Uložení změn k trase"),
	UlozeniZmenVydaje("Uložení změn k výdaji"),
	Odhlaseni("Odhlášení");
	
	String stringValue;
	
	private GAAction(String string)
	{
		stringValue = string;
	}
	
	public String toString()
	{
		return stringValue;
	}	
}
