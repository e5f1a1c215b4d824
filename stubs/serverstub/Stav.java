// Stand-in for the app's servers (KJPDA web service, traffic service, address search, crash-report receiver):
// the in-memory state, read from seed.json (times there are minutes before the start).
package serverstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Stav {
	public static class Uzivatel {
		public String jmeno, heslo, id, token = "";
		public boolean validniHeslo = true, blokovan, firmaBlokovana, bezTarifu, panelHlaseni;
		public int vychoziVozidlo = -1, posun, rychlostStredni, rychlostMax, neaktivitaStredni, neaktivitaMax;
		public List<String> pristupy = new ArrayList<>();
	}

	public static class Polozka {
		public String ID, Hodnota;
	}

	public static class Zarizeni {
		public int Typ;
		public String Nazev;
		public boolean Povoleno, zapnuto;
	}

	/** gpsAgo: null = the fix is as old as the record, -1 = no valid fix. */
	public static class Pozice {
		public int ago;
		public Integer gpsAgo;
		public double lat, lon, rychlost;
		public String misto = "";
		public boolean soukroma, ukoncena;
		public long cas, gpsCas;
	}

	public static class Vozidlo {
		public int id, jednotka, stav, druh, tarif, rychlostLimit, ikonaId, ikonaTyp;
		public String uzivatel, nazev, spz, ridic, oddeleni, znacka;
		public double tachometr, motohodiny, nadrz, limitTachometr, limitNadrz;
		public boolean maTachometr, maMotohodiny, viceNaMape, gprsVypadek;
		/** Lock alert: null = none, true = locked, false = unlocked. */
		public Boolean zamek;
		public List<String> paliva = new ArrayList<>();
		public List<Zarizeni> zarizeni = new ArrayList<>();
		public Pozice pozice;
	}

	public static class Trasa {
		public int id, vozidlo, ago, minut;
		public String mistoVyjezdu = "", mistoPrijezdu = "", ridic = "", zakazky, ucel = "", poznamka = "";
		public boolean soukroma, ukoncena = true;
		public double delka;
		/** Points as [lat, lon, speed, altitude]. */
		public double[][] body = {};
		public int[] nadrz = {}, otacky = {};
		public long vyjezd, prijezd;
	}

	public static class Vydaj {
		public int id, vozidlo, ago;
		public String nazev = "", popis = "", misto = "", mena, palivo, servis = "", ridic;
		public double sazbaDph, zaklad, dph, celkem, litru, cenaLitr;
		public boolean zamek, phm, soukromy;
		public long datum;
	}

	public static class Hlaseni {
		public int ago, typ, vozidlo;
		public String nadpis, url = "", popis, uzivatel;
		public Double lat, lon;
		public boolean precteno;
		public long datum;
	}

	public static class Adresa {
		public String nazev;
		public double lat, lon;
	}

	public static class Usek {
		public int id;
		public double pri, proti;
		public double[][] body;
	}

	public static class Komunikace {
		public int id;
		public String nazev;
		public List<Usek> useky;
	}

	public static class Log {
		public String uzivatel;
		public int vozidlo, typ, hodnota;
		public long cas;
	}

	public List<Uzivatel> uzivatele;
	public List<Polozka> ridici, ucely, meny, paliva, servisniUkony;
	public List<Double> sazbyDph;
	public Map<String, int[]> ikony;
	public List<Vozidlo> vozidla;
	public List<Trasa> trasy;
	public List<Vydaj> vydaje;
	public List<Hlaseni> hlaseni;
	public List<Adresa> adresy;
	public List<Komunikace> komunikace;
	public List<Log> logy = new ArrayList<>();
	/** Names for which a password reset mail was "sent". */
	public List<String> resetMaily = new ArrayList<>();
	public Map<String, Uzivatel> sessions = new HashMap<>();

	/** Turns the seed's minute offsets into times. */
	void init(long now) {
		for (Vozidlo v : vozidla) {
			Pozice p = v.pozice;
			if (p == null) continue;
			p.cas = now - p.ago * 60000L;
			p.gpsCas = p.gpsAgo == null ? p.cas : p.gpsAgo < 0 ? Long.MIN_VALUE : now - p.gpsAgo * 60000L;
		}
		for (Trasa t : trasy) {
			t.vyjezd = now - t.ago * 60000L;
			t.prijezd = t.vyjezd + t.minut * 60000L;
		}
		for (Vydaj x : vydaje) x.datum = now - x.ago * 60000L;
		for (Hlaseni h : hlaseni) h.datum = now - h.ago * 60000L;
	}

	public Uzivatel uzivatel(String jmeno) {
		for (Uzivatel u : uzivatele) if (u.jmeno.equals(jmeno)) return u;
		return null;
	}

	public Vozidlo vozidlo(int id) {
		for (Vozidlo v : vozidla) if (v.id == id) return v;
		return null;
	}

	public Trasa trasa(int id) {
		for (Trasa t : trasy) if (t.id == id) return t;
		return null;
	}

	public Vydaj vydaj(int id) {
		for (Vydaj x : vydaje) if (x.id == id) return x;
		return null;
	}

	static Polozka najdi(List<Polozka> l, String id) {
		for (Polozka p : l) if (p.ID.equals(id)) return p;
		return null;
	}
}
