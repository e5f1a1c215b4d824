/*
 * Plain data holder for one alert: its date, IDs, name, vehicle name and plate, type code and
 * name, and sent text.
 */
package cz.ixvovo.android.model;

public class Alert {
	public String Datum;
	public int AlertID;
	public String Nazev;
	public String VozidloNazev;
	public String VozidloSPZ;
	public int Typ;
	public String TypNazev;
	public String OdeslanyText;
	public int AlertHistorie;
	
}
