/*
 * Names the screens reported to analytics; GAHelper.sendScreenName sends the Czech label that
 * toString returns rather than the constant name, so renaming a constant leaves reports unchanged
 * while editing a label changes them.
 */
package cz.ixvovo.android.common;

public enum GAScreen {
	Dashboard("Dashboard"),
	VyberJednotky("Výběr jednotky"),
	Mapa("Mapa"),
	VypisTras("Výpis tras"),
	DetailTrasy("Detail trasy"),
	ZobrazeniTrasyNadMapou("Zobrazení trasy nad mapou"),
	ZobrazeniGrafuKTrase("Zobrazení grafu k trase"),
	VypisVydaju("Výpis výdajů"),
	DetailVydaje("Detail výdaje"),
	DopravaMapa("Doprava - mapa"),
	DopravaUseky("Doprava - úseky"),
	DopravaOblibene("Doprava - oblíbené"),
	DopravaPridaniDoOblibenych("Doprava - přidání do oblíbených"),
	VypisHlaseni("Výpis hlášení");
	
	String stringValue;
	
	private GAScreen(String string)
	{
		stringValue = string;
	}
	
	public String toString()
	{
		return stringValue;
	}
}
