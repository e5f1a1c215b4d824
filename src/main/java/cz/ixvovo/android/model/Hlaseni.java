package cz.ixvovo.android.model;

/**
 * One report as shown to the user.
 */
public class Hlaseni {
	public String datum;
	/**
	 * identifikacni cislo hlaseni
	 */
	public int _id;
	public String nazevVozidlo;
	public String uzivatel;
	public String nadpis;
	public String nadpisUrl;
	public String popis;
	/**
	 * priznak zda je v hlaseni pozice nebo ne
	 * 
	 */
	public boolean poloha;
	/**
	 * The coordinates are kept as strings; they are meaningful only when poloha is true.
	 */
	public String polohaX;
	public String polohaY;
	/**
	 * typ hlaseni 
	 */
	public int typ;
	/**
	 * ID vozidla, kam byla odeslana
	 */
	public int vozidloId;
	public int zvuk;

}
