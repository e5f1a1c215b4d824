// Stand-in for the app's servers (KJPDA web service, traffic service, address search, crash-report receiver):
// one com.sun.net.httpserver server with in-memory state seeded from seed.json, meeting /work/shared/API.md.
package serverstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import serverstub.Stav.*;

public class StubServer {
	static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final String FMT = "yyyy-MM-dd HH:mm:ss.SSS";

	public final Stav stav;
	/** Every request's method or path, in order. */
	public final List<String> requests = new ArrayList<>();
	/** Crash-report bodies per form key. */
	public final Map<String, List<String>> crashes = new LinkedHashMap<>();
	final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
	private HttpServer http;

	StubServer() {
		stav = G.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Stav.class);
		stav.init(System.currentTimeMillis() / 1000 * 1000);
	}

	/** Starts on the port (0 = a free one). */
	public static StubServer start(int port) {
		StubServer s = new StubServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/ws";
	}

	public String trafficUrl() {
		return "http://127.0.0.1:" + port() + "/mobile/pdajson.asmx/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Removes and returns the push data maps queued for the token. */
	public synchronized List<Map<String, String>> takePushes(String token) {
		List<Map<String, String>> l = pushes.remove(token);
		return l == null ? new ArrayList<>() : l;
	}

	public synchronized List<String> crashReports() {
		List<String> l = new ArrayList<>();
		for (List<String> x : crashes.values()) l.addAll(x);
		return l;
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("KJPDA web service: " + s.url());
		System.out.println("traffic service:   " + s.trafficUrl());
		System.out.println("address search and crash reports: proxy 127.0.0.1:" + s.port() + " (/search?q=, /crashreports/<key>)");
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(path);
		String out = null;
		int code = 200;
		try {
			if (path.startsWith("/ws/")) {
				JsonObject d = ws(path.substring(4).toLowerCase(Locale.ROOT), obj(body));
				if (d != null) out = G.toJson(o("d", d));
			} else if (path.startsWith("/mobile/pdajson.asmx/")) {
				JsonObject d = traffic(path.substring(path.lastIndexOf('/') + 1), obj(body));
				if (d != null) out = G.toJson(o("d", d));
			} else if (path.equals("/search")) {
				out = G.toJson(o("response", search(ex.getRequestURI().getRawQuery())));
			} else if (path.startsWith("/crashreports/")) {
				crashes.computeIfAbsent(path.substring(14), k -> new ArrayList<>()).add(body);
				out = "{}";
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			out = "{\"error\":\"" + e + "\"}";
		}
		if (out == null) {
			code = 404;
			out = "{}";
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	// ---------------------------------------------------------------- KJPDA web service

	JsonObject ws(String m, JsonObject b) {
		if (m.equals("prihlasituzivatele")) return login(b);
		if (m.equals("heslozapomenute")) {
			boolean ok = stav.uzivatel(str(b, "jmeno")) != null;
			if (ok) stav.resetMaily.add(str(b, "jmeno"));
			return d(ok ? 0 : 2, "");
		}
		String sid = str(b, "session_id");
		if (sid == null) sid = "";
		Uzivatel u = stav.sessions.get(sid);
		if (m.equals("odhlasit")) {
			stav.sessions.remove(sid);
			return d(0, "");
		}
		if (u == null) return d(1, sid);
		Vozidlo v = null;
		if (b.has("vozidlo_id")) {
			v = stav.vozidlo(b.get("vozidlo_id").getAsInt());
			if (v == null || !u.jmeno.equals(v.uzivatel)) return d(10, sid);
		}
		List<Vozidlo> vlist = new ArrayList<>();
		if (b.has("vozidla_id")) {
			for (JsonElement e : b.getAsJsonArray("vozidla_id")) {
				Vozidlo x = stav.vozidlo(e.getAsInt());
				if (x == null || !u.jmeno.equals(x.uzivatel)) return d(10, sid);
				vlist.add(x);
			}
		}
		Trasa t = null;
		if (b.has("trasa_id")) {
			t = stav.trasa(b.get("trasa_id").getAsInt());
			if (t == null) return d(22, sid);
			if (!u.jmeno.equals(stav.vozidlo(t.vozidlo).uzivatel) || v != null && v.id != t.vozidlo) return d(20, sid);
		}
		JsonObject d = d(0, sid);
		switch (m) {
			case "seznamdostupnychjednotek": {
				JsonArray a = new JsonArray();
				for (Vozidlo x : stav.vozidla) if (u.jmeno.equals(x.uzivatel)) a.add(vozidloJson(x));
				d.add("Vozidla", a);
				break;
			}
			case "vychozivozidloid":
				d.addProperty("VozidloID", u.vychoziVozidlo);
				break;
			case "nastaveniuzivatele":
				add(d, "RychlostStredni", u.rychlostStredni, "RychlostMax", u.rychlostMax, "NeaktivitaStredni", u.neaktivitaStredni, "NeaktivitaMax", u.neaktivitaMax);
				break;
			case "heslozmena":
				if (!u.heslo.equals(str(b, "heslo_stare")) || str(b, "heslo_nove") == null || str(b, "heslo_nove").isEmpty()) return d(2, sid);
				u.heslo = str(b, "heslo_nove");
				u.validniHeslo = true;
				break;
			case "aktualnipozice":
				d.add("Pozice", poziceJson(v));
				break;
			case "aktualnipozicevicevozidel": {
				JsonArray a = new JsonArray();
				for (Vozidlo x : vlist) if (x.pozice != null) a.add(poziceJson(x));
				d.add("Pozice", a);
				break;
			}
			case "nejblizsijednotkaokolibodu": {
				double lat = num(b, "sirka_wgs"), lon = num(b, "delka_wgs"), max = num(b, "max_vzdalenost"), best = Double.MAX_VALUE;
				long od = System.currentTimeMillis() - (long) num(b, "max_doba_minut") * 60000L;
				Vozidlo nej = null;
				for (Vozidlo x : vlist) {
					if (x.pozice == null || x.pozice.cas < od) continue;
					double dist = dist(lat, lon, x.pozice.lat, x.pozice.lon);
					if (dist <= max && dist < best) {
						best = dist;
						nej = x;
					}
				}
				d.add("Pozice", poziceJson(nej));
				break;
			}
			case "poslednitrasa": {
				Trasa p = null;
				for (Trasa x : stav.trasy) if (x.vozidlo == v.id && (p == null || x.vyjezd > p.vyjezd)) p = x;
				d.add("Trasa", p == null ? JsonNull.INSTANCE : trasaJson(p, true));
				break;
			}
			case "bodytrasy":
				d.add("Polohy", polohy(t));
				break;
			case "trasy": {
				long od = date(str(b, "datum_od"), Long.MIN_VALUE), doo = date(str(b, "datum_do"), Long.MAX_VALUE);
				List<Trasa> l = new ArrayList<>();
				for (Trasa x : stav.trasy) if (x.vozidlo == v.id && x.vyjezd >= od && x.vyjezd <= doo) l.add(x);
				l.sort((x, y) -> Long.compare(y.vyjezd, x.vyjezd));
				JsonArray a = new JsonArray();
				for (Trasa x : l) a.add(trasaJson(x, false));
				d.add("Trasy", a);
				break;
			}
			case "zmenatrasy": {
				if (!t.ukoncena) return d(21, sid);
				String r = str(b, "ridic_id");
				if (r != null && !r.isEmpty() && Stav.najdi(stav.ridici, r) == null) return d(23, sid);
				t.ridic = r == null ? "" : r;
				if (b.has("osobni")) t.soukroma = bool(b, "osobni");
				t.ucel = str(b, "ucel") == null ? "" : str(b, "ucel");
				t.poznamka = str(b, "poznamka") == null ? "" : str(b, "poznamka");
				t.zakazky = str(b, "zakazky");
				break;
			}
			case "seznambodu": {
				d.add("Polohy", polohy(t));
				d.add("StavyNadrze", vzorky(t, t.nadrz));
				d.add("Otacky", vzorky(t, t.otacky));
				break;
			}
			case "stavtachometru":
				d.add("Stav", el(v.maTachometr ? v.tachometr : null));
				break;
			case "stavnadrze":
				d.addProperty("Stav", v.nadrz);
				break;
			case "stavnadrzeposlednitrasa": {
				Trasa p = null;
				for (Trasa x : stav.trasy) if (x.vozidlo == v.id && x.nadrz.length > 0 && (p == null || x.vyjezd > p.vyjezd)) p = x;
				d.addProperty("Stav", p == null ? v.nadrz : p.nadrz[p.nadrz.length - 1]);
				break;
			}
			case "zarovnatnadrz": {
				double n = num(b, "stav_nadrze");
				if (Math.abs(n - v.nadrz) > v.limitNadrz) return d(25, sid);
				v.nadrz = n;
				break;
			}
			case "zarovnattachometr": {
				double n = num(b, "stav_tachometru");
				if (Math.abs(n - v.tachometr) > v.limitTachometr) return d(25, sid);
				v.tachometr = n;
				break;
			}
			case "vratalertzamekvozidla":
				d.add("Stav", el(v.zamek));
				break;
			case "nastavalertzamekvozidla":
				if (v.zamek == null) return d(31, sid);
				v.zamek = bool(b, "zamceno");
				break;
			case "vratexternizarizeni": {
				JsonArray a = new JsonArray();
				for (Zarizeni z : v.zarizeni) a.add(o("Typ", z.Typ, "Nazev", z.Nazev, "Povoleno", z.Povoleno));
				d.add("Zarizeni", a);
				break;
			}
			case "zjististavexternichzarizeni": {
				JsonArray a = new JsonArray();
				for (Zarizeni z : v.zarizeni) a.add(o("id", z.Typ, "enabled", z.zapnuto ? 1 : 0));
				push(u, v, 0, bool(b, "gprs") && v.gprsVypadek ? 34 : 0, a);
				break;
			}
			case "nastavexternizarizeni": {
				Zarizeni z = null;
				for (Zarizeni x : v.zarizeni) if (x.Typ == (int) num(b, "zarizeni")) z = x;
				if (z == null) return d(2, sid);
				if (!z.Povoleno) return d(5, sid);
				boolean on = bool(b, "zapnuto"), fail = bool(b, "gprs") && v.gprsVypadek;
				if (!fail) z.zapnuto = on;
				JsonArray a = new JsonArray();
				a.add(o("id", z.Typ, "enabled", on ? 1 : 0));
				push(u, v, 1, fail ? 34 : 0, a);
				break;
			}
			case "seznamvydaju": {
				long od = date(str(b, "datum_od"), Long.MIN_VALUE), doo = date(str(b, "datum_do"), Long.MAX_VALUE);
				List<Vydaj> l = new ArrayList<>();
				for (Vydaj x : stav.vydaje) if (x.vozidlo == v.id && x.datum >= od && x.datum <= doo) l.add(x);
				l.sort((x, y) -> Long.compare(x.datum, y.datum));
				JsonArray a = new JsonArray();
				for (Vydaj x : l) a.add(vydajJson(x));
				d.add("Vydaje", a);
				break;
			}
			case "seznammen":
				d.add("Nazvy", G.toJsonTree(stav.meny));
				break;
			case "seznampaliv": {
				List<Polozka> l = new ArrayList<>();
				for (String id : v.paliva) l.add(Stav.najdi(stav.paliva, id));
				d.add("Nazvy", G.toJsonTree(l));
				break;
			}
			case "seznamservisnichukonu":
				d.add("Nazvy", G.toJsonTree(stav.servisniUkony));
				break;
			case "seznamridicu":
				d.add("Nazvy", G.toJsonTree(stav.ridici));
				break;
			case "seznamucelutrasy":
				d.add("Nazvy", G.toJsonTree(stav.ucely));
				break;
			case "vydajvychozihodnoty": {
				Polozka p = v.paliva.isEmpty() ? null : Stav.najdi(stav.paliva, v.paliva.get(0));
				add(d, "Datum", fmt(System.currentTimeMillis()), "MenaID", stav.meny.get(0).ID, "SazbaDPH", stav.sazbyDph.get(stav.sazbyDph.size() - 1),
						"TypPalivaID", p == null ? 0 : Integer.parseInt(p.ID), "TypPalivaNazev", p == null ? "" : p.Hodnota, "Nazev", "Tankování");
				break;
			}
			case "zapisvydaj2":
				return zapisVydaj(d, v, b);
			case "overpristuphlaseni":
				d.addProperty("PanelHlaseni", u.panelHlaseni);
				break;
			case "hlaseniinicializace":
				u.posun = (int) num(b, "posun");
				for (String k : new String[]{"PristupAlerty", "PristupCT", "PristupSchvalovani", "PristupServisniIntervaly", "PristupAutopujcovna",
						"PristupUpozorneniAplikace", "PristupNovinky", "PristupNevygenerovaneReporty", "PristupUpozorneni"})
					d.addProperty(k, u.pristupy.contains(k));
				break;
			case "hlaseninacist": {
				long doo = date(str(b, "datum"), Long.MAX_VALUE);
				List<Hlaseni> l = new ArrayList<>();
				for (Hlaseni h : hlaseni(u)) if (h.datum <= doo) l.add(h);
				l.sort((x, y) -> Long.compare(y.datum, x.datum));
				JsonArray a = new JsonArray();
				for (Hlaseni h : l)
					a.add(o("Nadpis", h.nadpis, "NadpisUrl", h.url, "Datum", fmt(h.datum), "Uzivatel", h.uzivatel, "Popis", h.popis, "Poloha", h.lat != null,
							"PolohaX", h.lon == null ? "" : h.lon.toString(), "PolohaY", h.lat == null ? "" : h.lat.toString(), "Typ", h.typ,
							"VozidloID", h.vozidlo, "NazevVozidlo", stav.vozidlo(h.vozidlo).nazev));
				d.add("Hlaseni", a);
				break;
			}
			case "hlasenipocetneprectenychzprav": {
				int n = 0;
				for (Hlaseni h : hlaseni(u)) if (!h.precteno) n++;
				d.addProperty("Stav", n);
				break;
			}
			case "hlaseniaktualizovatprectene": {
				long doo = date(str(b, "datum_posledni_prectene_zpravy"), System.currentTimeMillis());
				for (Hlaseni h : hlaseni(u)) if (h.datum <= doo) h.precteno = true;
				break;
			}
			case "log": {
				Log l = new Log();
				l.uzivatel = u.jmeno;
				l.vozidlo = v == null ? 0 : v.id;
				l.typ = (int) num(b, "log_typ");
				l.hodnota = (int) num(b, "hodnota");
				l.cas = System.currentTimeMillis();
				stav.logy.add(l);
				break;
			}
			case "ikona": {
				int[] png = stav.ikony.get(str(b, "ikona_id"));
				if (png == null) return d(2, sid);
				d.add("Data", G.toJsonTree(png));
				break;
			}
			default:
				return null;
		}
		return d;
	}

	JsonObject login(JsonObject b) {
		Uzivatel u = stav.uzivatel(str(b, "jmeno"));
		int r = u == null ? 5 : !u.heslo.equals(str(b, "heslo")) ? 3 : u.blokovan ? 11 : u.firmaBlokovana ? 10 : u.bezTarifu ? 20 : 0;
		String sid = "";
		if (r == 0) {
			sid = UUID.randomUUID().toString();
			stav.sessions.put(sid, u);
			if (str(b, "token") != null) u.token = str(b, "token");
		}
		return add(d(0, sid), "PrihlaseniVysledek", r, "UzivatelId", r == 0 ? u.id : null, "ValidniHeslo", r != 0 || u.validniHeslo);
	}

	JsonObject zapisVydaj(JsonObject d, Vozidlo v, JsonObject b) {
		int id = (int) num(b, "vydaj_id"), status = 0;
		List<String> chyby = new ArrayList<>();
		Vydaj x = id == 0 ? new Vydaj() : stav.vydaj(id);
		if (x == null || id != 0 && x.vozidlo != v.id) {
			status = 2;
			chyby.add("Výdaj " + id + " neexistuje.");
		} else if (x.zamek) {
			status = 11;
			chyby.add("Výdaj je uzamčen, nelze jej změnit.");
		}
		String mena = str(b, "mena");
		if (Stav.najdi(stav.meny, mena == null ? "" : mena) == null) {
			status = status == 0 ? 40 : status;
			chyby.add("Neznámá měna: " + mena);
		}
		double[] n = new double[6];
		String[] k = {"dph_sazba", "castka_zaklad", "castka_dph", "castka_celkem", "pocet_litru", "cena_litr"};
		for (int i = 0; i < k.length; i++) {
			try {
				n[i] = Double.parseDouble(str(b, k[i]));
			} catch (RuntimeException e) {
				status = status == 0 ? 2 : status;
				chyby.add("Neplatná hodnota " + k[i] + ": " + str(b, k[i]));
			}
		}
		if (!stav.sazbyDph.contains(n[0])) {
			status = status == 0 ? 41 : status;
			chyby.add("Neplatná sazba DPH: " + str(b, "dph_sazba"));
		}
		String nazev = str(b, "nazev");
		if (nazev == null || nazev.trim().isEmpty()) {
			status = status == 0 ? 2 : status;
			chyby.add("Chybí název výdaje.");
		}
		boolean phm = bool(b, "phm");
		String palivo = null;
		for (String p : v.paliva) if (Stav.najdi(stav.paliva, p).Hodnota.equals(str(b, "palivo"))) palivo = p;
		if (phm && palivo == null) {
			status = status == 0 ? 2 : status;
			chyby.add("Neznámé palivo: " + str(b, "palivo"));
		}
		if (status == 0) {
			if (id == 0) {
				for (Vydaj y : stav.vydaje) id = Math.max(id, y.id);
				x.id = ++id;
				x.vozidlo = v.id;
				x.ridic = v.ridic;
				stav.vydaje.add(x);
			}
			x.datum = date(str(b, "datum"), System.currentTimeMillis());
			x.nazev = nazev;
			x.popis = str(b, "popis") == null ? "" : str(b, "popis");
			x.misto = str(b, "misto") == null ? "" : str(b, "misto");
			x.mena = mena;
			x.sazbaDph = n[0];
			x.zaklad = n[1];
			x.dph = n[2];
			x.celkem = n[3];
			x.litru = n[4];
			x.cenaLitr = n[5];
			x.phm = phm;
			x.palivo = phm ? palivo : null;
			x.servis = str(b, "servisni_ukon_id") == null ? "" : str(b, "servisni_ukon_id");
			x.soukromy = bool(b, "soukromy");
		}
		d.addProperty("Status", status);
		d.addProperty("VydajID", status == 0 ? x.id : id);
		d.add("Chyby", el(chyby));
		return d;
	}

	void push(Uzivatel u, Vozidlo v, int query, int status, JsonArray devices) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("typ", "0");
		m.put("json_data", G.toJson(o("devices", G.toJson(devices), "query_type", query, "status", status, "unit", v.id)));
		synchronized (this) {
			pushes.computeIfAbsent(u.token, k -> new ArrayList<>()).add(m);
		}
	}

	List<Hlaseni> hlaseni(Uzivatel u) {
		List<Hlaseni> l = new ArrayList<>();
		for (Hlaseni h : stav.hlaseni) if (u.jmeno.equals(stav.vozidlo(h.vozidlo).uzivatel)) l.add(h);
		return l;
	}

	JsonObject vozidloJson(Vozidlo x) {
		Polozka r = Stav.najdi(stav.ridici, x.ridic);
		return o("ID", x.id, "Nazev", x.nazev, "Spz", x.spz, "Ridic", r == null ? "" : r.Hodnota, "Oddeleni", x.oddeleni, "Znacka", x.znacka,
				"Jednotka", x.jednotka, "Stav", x.stav, "Druh", x.druh, "Tarif", x.tarif, "Tachometr", x.tachometr, "Motohodiny", x.motohodiny,
				"MaTachometr", x.maTachometr, "MaMotohodiny", x.maMotohodiny, "StavNadrze", x.nadrz, "RychlostLimit", x.rychlostLimit,
				"IkonaID", x.ikonaId, "IkonaTyp", x.ikonaTyp, "Zamceno", x.zamek == null ? 2 : x.zamek ? 0 : 1, "ViceJednotekNaMape", x.viceNaMape);
	}

	JsonElement poziceJson(Vozidlo x) {
		if (x == null || x.pozice == null) return JsonNull.INSTANCE;
		Pozice p = x.pozice;
		return o("VozidloID", x.id, "Datum", fmt(p.cas), "DatumGPSPlatna", p.gpsCas == Long.MIN_VALUE ? "0001-01-01 00:00:00.000" : fmt(p.gpsCas),
				"WGS_Sirka", p.lat, "WGS_Delka", p.lon, "Rychlost", p.rychlost, "Misto", p.misto, "Soukroma", p.soukroma, "Ukoncena", p.ukoncena);
	}

	JsonObject trasaJson(Trasa t, boolean body) {
		Polozka r = Stav.najdi(stav.ridici, t.ridic);
		int max = 0;
		for (double[] p : t.body) max = Math.max(max, (int) p[2]);
		JsonObject o = o("ID", t.id, "Vyjezd", fmt(t.vyjezd), "Prijezd", fmt(t.prijezd), "MistoVyjezdu", t.mistoVyjezdu, "MistoPrijezdu", t.mistoPrijezdu,
				"Ridic", r == null ? "" : r.Hodnota, "RidicID", t.ridic, "MaxRychlost", max, "DelkaSoukroma", t.soukroma ? t.delka : 0.0,
				"DelkaFiremni", t.soukroma ? 0.0 : t.delka, "Soukroma", t.soukroma, "Zakazky", t.zakazky, "Ucel", t.ucel, "Poznamka", t.poznamka,
				"Ukoncena", t.ukoncena);
		if (body) o.add("Polohy", polohy(t));
		return o;
	}

	JsonObject vydajJson(Vydaj x) {
		Polozka r = Stav.najdi(stav.ridici, x.ridic == null ? "" : x.ridic), p = x.palivo == null ? null : Stav.najdi(stav.paliva, x.palivo);
		return o("ID", x.id, "Datum", fmt(x.datum), "Soukromy", x.soukromy, "Nazev", x.nazev, "Popis", x.popis, "Misto", x.misto, "MenaID", x.mena,
				"SazbaDPH", x.sazbaDph, "CastkaZaklad", x.zaklad, "CastkaDPH", x.dph, "CastkaCelkem", x.celkem, "PocetLitru", x.litru, "CenaLitr", x.cenaLitr,
				"TypPalivaID", p == null ? 0 : Integer.parseInt(p.ID), "TypPalivaNazev", p == null ? "" : p.Hodnota, "Zamek", x.zamek,
				"Ridic", r == null ? "" : r.Hodnota, "RidicID", r == null ? "00000000-0000-0000-0000-000000000000" : r.ID, "ServisniUkonID", x.servis,
				"Phm", x.phm);
	}

	/** Time of sample i of n, spread evenly over the track. */
	static long cas(Trasa t, int i, int n) {
		return n < 2 ? t.vyjezd : t.vyjezd + (t.prijezd - t.vyjezd) * i / (n - 1) / 1000 * 1000;
	}

	static JsonArray polohy(Trasa t) {
		JsonArray a = new JsonArray();
		for (int i = 0; i < t.body.length; i++) {
			double[] p = t.body[i];
			a.add(o("WGSDelka", p[1], "WGSSirka", p[0], "Cas", fmt(cas(t, i, t.body.length)), "Rychlost", (int) p[2], "Vyska", (int) p[3]));
		}
		return a;
	}

	static JsonArray vzorky(Trasa t, int[] h) {
		JsonArray a = new JsonArray();
		for (int i = 0; i < h.length; i++) a.add(o("Datum", fmt(cas(t, i, h.length)), "Hodnota", h[i]));
		return a;
	}

	// ---------------------------------------------------------------- traffic service

	JsonObject traffic(String m, JsonObject b) {
		List<Komunikace> l = new ArrayList<>();
		switch (m) {
			case "AktualniSituaceOkoli":
			case "AktualniSituaceOkoliUseky": {
				double lat = num(b, "sirka"), lon = num(b, "delka"), max = num(b, "vzdalenost");
				JsonArray a = new JsonArray();
				for (Komunikace k : stav.komunikace) {
					List<Usek> blizko = new ArrayList<>();
					for (Usek u : k.useky) for (double[] p : u.body) if (dist(lat, lon, p[0], p[1]) <= max && !blizko.contains(u)) blizko.add(u);
					if (blizko.isEmpty()) continue;
					l.add(k);
					a.add(komunikaceJson(k, blizko));
				}
				return m.equals("AktualniSituaceOkoli") ? situace(l, b) : o("Komunikace", a);
			}
			case "SituaceUsekyDefinice": {
				JsonArray a = new JsonArray();
				for (JsonElement e : b.getAsJsonArray("UsekyID"))
					for (Komunikace k : stav.komunikace) for (Usek u : k.useky) if (u.id == e.getAsInt()) {
						JsonArray body = new JsonArray();
						for (double[] p : u.body) body.add(o("sirka", p[0], "delka", p[1]));
						a.add(o("UsekID", u.id, "Body", body));
					}
				return o("Useky", a);
			}
			case "SituaceKomunikaceUseky": {
				JsonArray a = new JsonArray();
				for (Komunikace k : stav.komunikace) if (k.id == (int) num(b, "KomunikaceID")) a.add(komunikaceJson(k, k.useky));
				return o("Komunikace", a);
			}
			case "AktualniSituaceHledat": {
				String q = norm(str(b, "Nazev"));
				for (Komunikace k : stav.komunikace) if (norm(k.nazev).contains(q)) l.add(k);
				return situace(l, b);
			}
			case "SituaceOblibeneDleIDs":
				for (JsonElement e : b.getAsJsonArray("KomunikaceIDs"))
					for (Komunikace k : stav.komunikace) if (k.id == e.getAsInt()) l.add(k);
				return situace(l, b);
			default:
				return null;
		}
	}

	static JsonObject komunikaceJson(Komunikace k, List<Usek> useky) {
		JsonArray a = new JsonArray();
		for (Usek u : useky) a.add(o("UsekID", u.id, "PropustnostPri", u.pri, "PropustnostProti", u.proti));
		return o("KomunikaceID", k.id, "KomunikaceNazev", k.nazev, "Useky", a);
	}

	/** One page of SituaceData; a road's throughput is the mean of its known section values. */
	static JsonObject situace(List<Komunikace> l, JsonObject b) {
		int size = b.has("PolozekNaStranku") ? (int) num(b, "PolozekNaStranku") : 30, from = (int) num(b, "Stranka") * size;
		JsonArray a = new JsonArray();
		for (int i = from; i < Math.min(l.size(), from + size); i++) {
			Komunikace k = l.get(i);
			double sum = 0;
			int n = 0;
			for (Usek u : k.useky) for (double x : new double[]{u.pri, u.proti}) if (x >= 0) {
				sum += x;
				n++;
			}
			a.add(o("KomunikaceID", k.id, "KomunikaceNazev", k.nazev, "Propustnost", n == 0 ? -1.0 : Math.round(sum / n * 100) / 100.0, "PocetUseku", k.useky.size()));
		}
		return o("CelkovyPocetPolozek", l.size(), "Polozky", a);
	}

	// ---------------------------------------------------------------- address search

	JsonObject search(String query) {
		String q = "";
		if (query != null) for (String kv : query.split("&")) if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
		JsonArray a = new JsonArray();
		for (Adresa x : stav.adresy) if (norm(x.nazev).contains(norm(q))) a.add(o("name", x.nazev, "pos", o("lat", x.lat, "lon", x.lon)));
		return o("error", 0, "errormessage", "", "results", a);
	}

	// ---------------------------------------------------------------- helpers

	static JsonObject d(int status, String sid) {
		return o("Status", status, "SessionID", sid);
	}

	static JsonObject o(Object... kv) {
		return add(new JsonObject(), kv);
	}

	static JsonObject add(JsonObject j, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
		return j;
	}

	static JsonElement el(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v) a.add(el(x));
			return a;
		}
		return new JsonPrimitive(v.toString());
	}

	static JsonObject obj(String body) {
		JsonElement e = body.trim().isEmpty() ? null : JsonParser.parseString(body);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static String str(JsonObject b, String k) {
		JsonElement e = b.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static double num(JsonObject b, String k) {
		String s = str(b, k);
		return s == null ? 0 : Double.parseDouble(s);
	}

	static boolean bool(JsonObject b, String k) {
		return Boolean.parseBoolean(str(b, k));
	}

	static String fmt(long t) {
		return new SimpleDateFormat(FMT).format(new Date(t));
	}

	/** Reads "yyyy-MM-dd HH:mm:ss.SSS" or "yyyy-MM-ddTHH:mm:ss" in the default zone; def when absent or bad. */
	static long date(String s, long def) {
		try {
			s = s.replace('T', ' ');
			return new SimpleDateFormat(s.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : FMT).parse(s).getTime();
		} catch (Exception e) {
			return def;
		}
	}

	static double dist(double la1, double lo1, double la2, double lo2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((la2 - la1) * r / 2), 2) + Math.cos(la1 * r) * Math.cos(la2 * r) * Math.pow(Math.sin((lo2 - lo1) * r / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	static String norm(String s) {
		return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
