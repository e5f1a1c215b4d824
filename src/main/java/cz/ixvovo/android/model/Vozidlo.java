package cz.ixvovo.android.model;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.util.Log;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder for one vehicle plus helpers that send requests about it, keyed by ID as
 * "vozidlo_id". Results arrive only through the callback. A JSONException is logged and the
 * callback is not called from here. posledniTrasa, posledniPozice and zarizeni are transient, so
 * they come back null after deserialization.
 */
public class Vozidlo implements Serializable {
    /**
     * Kept fixed so instances serialized earlier still deserialize. A different value makes them
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Private TAG for debugging.
     */
    private static final String TAG = "Vozidlo";
    /**
     * Jednotka vozidla.
     */
    public int Jednotka;
    /**
     * Data ikony vozidla.
     */
    public byte[] IkonaData;
    /**
     * Zobrazení více jednotek.
     */
    public boolean zobrazeniViceJednotek;
    /**
     * Typ ikony vozidla.
     */
    public int IkonaTyp;
    /**
     * Id vozidla.
     */
    public int ID, _ID;
    /**
     * String SPZ vozidla.
     */
    public String Spz;
    /**
     * String Značka vozidla.
     */
    public String Znacka;
    /**
     * String nazev
     */
    public String Nazev = "";
    /**
     * String jmeno ridice vozidla.
     */
    public String Ridic;
    /**
     * String oddeleni vozidla.
     */
    public String Oddeleni;
    /**
     * Status zamceni vozidla.
     */
    public StavZamkuVozidla StavZamceno;
    /**
     * true pokud je vozidlo v oblibenych.
     */
    public boolean oblibene;
    /**
     * Oficiální stav vozidla.
     */
    public int Stav;
    /**
     * Druh vozidla.
     */
    public int Druh;
    /**
     * Tarif vozidla.
     */
    public int Tarif;
    /**
     * Stav nádrže.
     */
    public double StavNadrze;
    /**
     * true pokud má vozidlo tachometr.
     */
    public boolean MaTachometr;
    /**
     * Hodnota tachometru.
     */
    public double Tachometr;
    /**
     * true pokud má vozidlo motohodiny.
     */
    public boolean MaMotohodiny;
    /**
     * Hodnota motohodin.
     */
    public double Motohodiny;
    /**
     * Limit rychlosti vozidla.
     */
    public int RychlostLimit;
    /**
     * true pokud je vozidlo výchozí.
     */
    public boolean Vychozi;
    /**
     * id ikony vozidla.
     */
    public int IkonaID;
    /**
     * Posledni trasa vozidla.
     */
    public transient Trasa posledniTrasa;
    /**
     * Poseldni pozice vozidla.
     */
    public transient Pozice posledniPozice;
    /**
     * true pokud má vozidlo více pozic.
     */
    public boolean VicePozic;
    /**
     * Status zamceno.
     */
    public Boolean Zamceno;
    /**
     * Pole externich zarizeni.
     */
    public transient ExterniZarizeni[] zarizeni;
    /**
     * true pokud je vozidlo vybrané.
     */
    public boolean Vybrane;

    /**
     * Set Zamceno status
     */
    public void setStavUzamceno() {
        // Call this after Zamceno is set, since StavZamceno is not recomputed anywhere else here.
        // A null Zamceno means the server gave no lock state, which maps to Nedostupne rather than
        // either real state.
        if (Zamceno == null)
            StavZamceno = StavZamkuVozidla.Nedostupne;
        else
            StavZamceno = (Zamceno) ? StavZamkuVozidla.Uzamceno : StavZamkuVozidla.Odemceno;
    }

    /**
     * Set zarizeni status
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     * @param zarizeni ExterniZarizeni id
     * @param zapnuto  true pokud je zarizeni zapnuto
     * @param gprs     true pokud je zarizeni soucasti gprs
     */
    public void setExterniStav(FragmentManager fm, KJPDARequest.KJPDAListener callback, int zarizeni, boolean zapnuto, boolean gprs) {

        // The progress message is shown before the request is built, so it is up even if building
        // the request fails.
        DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, fm);
        JSONObject request = new JSONObject();
        try {
            // Only this request and getStavExternichJednotek carry the session id explicitly.
            request.put("session_id", Utils.getSessionId(KJPda.getApplication()));
            request.put("vozidlo_id", ID);
            request.put("gprs", gprs);
            request.put("zarizeni", zarizeni);
            request.put("zapnuto", zapnuto);

            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.nastavExterniZarizeni);

        } catch (JSONException e) {
            Log.e("ActivityTabHost", "setExterniStav: ", e);
        }
    }

    /**
     * Get posledni pozice vozidla
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getPosledniPozice(final FragmentManager fm, KJPDAListener callback, boolean zobrazitDialog) {
        // zobrazitDialog false lets callers refresh silently without touching the dialog.
        if (zobrazitDialog)
            DialogHelper.INSTANCE.changeMessage(R.string.loadingLastPosition, fm);

        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.posledniPozice);
        } catch (JSONException e) {
            Log.e("ActivityTabHost", "getPosledniPozice: ", e);
        }
    }

    /**
     * Get ikona
     *
     * @param callback Callback
     */
    public void getIkona(KJPDAListener callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("ikona_id", IkonaID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.ikona);
        } catch (JSONException e) {
            Log.e(TAG, "getIkona: ", e);
        }
    }

    /**
     * Get vystupy-externi zarizeni z libovolneho vozidla
     *
     * @param fm       FragmentManager
     * @param callback callback
     * @param gprs     true pokud je zarizeni soucasti gprs
     */
    public void getStavExternichJednotek(FragmentManager fm, KJPDARequest.KJPDAListener callback, boolean gprs) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, fm);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("vozidlo_id", ID);
            jsonRequest.put("gprs", gprs);
            jsonRequest.put("session_id", Utils.getSessionId(KJPda.getApplication()));


            NetworkUtils.INSTANCE.makeRequest(jsonRequest, callback, KJPDARequest.KJPDARequestType.stavExternichZarizeni);


        } catch (JSONException e) {
            Log.e(TAG, "error", e);

        }
    }

    /**
     * Get stav tachometru
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getStavTachometru(final FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingTachometr, fm);
        // When the "reaut" setting is false (getAlertZamekVozidla stores false), this blocks the
        // calling thread for 1000 ms before sending. An interruption is only logged, and the
        // request is still sent.
        if (!SharedSettingsHelper.INSTANCE.getValueBoolean("reaut")) try {
            Log.e("MESSAGE", "MESSAGE - SharedSettingHelper.INSTANCE");
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e("MESSAGE", "MESSAGE - InterruptedException");
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("vozidlo_id", ID);

            NetworkUtils.INSTANCE.makeRequest(jsonRequest, callback, KJPDARequest.KJPDARequestType.stavTachometru);

        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get stav nadrze
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getStavNadrze(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingFuelTank, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.stavNadrze);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }

    }

    /**
     * Get stav nadrže poslední trasy vozidla
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getStavNadrzePosledniTrasa(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingFuelTank, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.stavNadrzePosledniTrasa);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }

    }

    /**
     * Set stav nadrze
     *
     * @param fm       FragmentManager
     * @param callback Callback
     * @param stav     stav nadrze
     */
    public void setStavNadrze(FragmentManager fm, KJPDAListener callback, double stav) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingAction, fm);

        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            request.put("stav_nadrze", stav);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.setStavNadrze);
        } catch (JSONException e) {
            Log.e(TAG, "setStavNadrze: ", e);
        }

    }

    /**
     * Set Tachometr stav
     *
     * @param fm         FragmentManager
     * @param callback   KJPDAListener callback
     * @param tachometru Value of Tachometr
     */
    public void setTachometr(FragmentManager fm, KJPDAListener callback, double tachometru) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingAction, fm);

        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            request.put("stav_tachometru", tachometru);
            Log.e("Tachometr", "request: " + request.toString());
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.setStavTachometru);
        } catch (JSONException e) {
            Log.e("Vozidlo", "setTachometr error", e);
        }
    }

    /**
     * Get posledni trasa vozidla
     *
     * @param fm                  FragmentManager
     * @param callback            SaveTask listener
     * @param zobrazitVDrawActive flag passed to the SaveTask
     * @param zobrazitDialog      true if is dialog show
     */
    public void getPosledniTrasa(final FragmentManager fm, final SaveTask.OnSaveTaskEndListener callback, final boolean zobrazitVDrawActive, boolean zobrazitDialog) {
        if (zobrazitDialog)
            DialogHelper.INSTANCE.changeMessage(R.string.loadingTrack, fm);

        // fm is not used here. The result goes to a SaveTask.OnSaveTaskEndListener rather than a
        // KJPDAListener, and zobrazitVDrawActive is passed to the task as its second execute
        // argument.
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            (new SaveTask(null, callback, SaveTask.SaveTaskType.trasa)).execute(request, zobrazitVDrawActive);
        } catch (JSONException e) {
            Log.e("vozidlo", "error", e);
        }
    }

    /**
     * Get vydaje vozidla
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getVydaje(FragmentManager fm, KJPDAListener callback) {

        DialogHelper.INSTANCE.changeMessage(R.string.downloadingCosts, fm);

        // Requests a window of the last 30 days ending now. 30 * DAY_IN_MILLIS = 2,592,000,000 ms
        // is computed as a long because DAY_IN_MILLIS is a long. Fixed 24-hour days mean a DST
        // change inside the window shifts dateFrom's wall-clock hour by one.
        GregorianCalendar now = new GregorianCalendar();
        now.setTimeInMillis(now.getTimeInMillis());
        String dateTo = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", now.getTime());
        // dateTo must be formatted before this line, because the same calendar is moved back here.
        now.setTimeInMillis(now.getTimeInMillis() - 30 * DateUtils.DAY_IN_MILLIS);
        String dateFrom = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", now.getTime());

        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            request.put("datum_od", dateFrom);
            request.put("datum_do", dateTo);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.vydaje);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get trasy vozidle
     *
     * @param fm       FragmentManager
     * @param callback KJPDAListener callback
     */
    public void getTrasy(FragmentManager fm, KJPDAListener callback) {

        DialogHelper.INSTANCE.changeMessage(R.string.loadingTracks, fm);

        // Same 30-day window as getVydaje, e.g. 10:00 today back to 10:00 thirty days earlier.
        GregorianCalendar now = new GregorianCalendar();
        now.setTimeInMillis(now.getTimeInMillis());
        String dateTo = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", now.getTime());
        // Moves the calendar already used for dateTo, so this line must come after dateTo is
        // formatted.
        now.setTimeInMillis(now.getTimeInMillis() - 30 * DateUtils.DAY_IN_MILLIS);
        String dateFrom = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", now.getTime());

        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            request.put("datum_od", dateFrom);
            request.put("datum_do", dateTo);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.trasy);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get alert zamek vozidla
     *
     * @param context     Context parent
     * @param callback    Callback
     * @param requestType Type of request
     */
    public void getAlertZamekVozidla(Context context, KJPDAListener callback, KJPDARequestType requestType) {
        Log.e("Zamek", "ZamekVozidla");
        // Storing false here makes the next getStavTachometru wait one second before sending.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("reaut", false);
        Log.e("Start", String.valueOf(SharedSettingsHelper.INSTANCE.getValueBoolean("reaut")));
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, requestType);
        } catch (JSONException e) {
            Log.e(TAG, "getAlertZamekVozidla: ", e);
        }
    }

    /**
     * Set alert zamek vozidla
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public void setAlertZamekVozidla(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingVehicleAlet, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            // Sends the opposite of the current state. Odemceno asks to lock ("true"), while
            // Uzamceno and Nedostupne both send "false". The value goes as a string, not a JSON
            // boolean.
            String zamceno = StavZamceno == StavZamkuVozidla.Odemceno ? "true" : "false";
            request.put("zamceno", zamceno);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.setAlertZamekVozidla);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }

    }

    /**
     * Get seznam paliv
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public void getSeznamPaliv(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingFuelList, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.seznamPaliv);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get seznam ukonu vozidla k danemu vozidlu
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public void getSeznamServisnichUkonu(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingServisList, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.seznamServisnichUkonu);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get vychozi vydaj
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public void getVychoziVydaj(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadBasicCost, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            // The vehicle's own Druh is sent so the server can pick defaults for this kind of
            // vehicle.
            request.put("druh", Druh);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.vydajVychoziHodnoty);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Vrat seznam externich zarizeni
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public void vratExterniZarizeni(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingExternalUnits, fm);
        try {
            JSONObject request = new JSONObject();
            request.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.vratExterniZarizeni);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get posledni pozice vice vozidel
     *
     * @param fm             FragmentManager
     * @param callback       Callback
     * @param vozidla        ids of vozidla
     * @param zobrazitDialog true if is showing dialog
     */
    public static void getVicePozic(FragmentManager fm, KJPDAListener callback, int[] vozidla, boolean zobrazitDialog) {
        // Static: works on any vehicle ids, not on this instance.
        try {
            if (zobrazitDialog)
                DialogHelper.INSTANCE.changeMessage(R.string.loadingLastPositions, fm);

            JSONObject request = new JSONObject();
            JSONArray array = new JSONArray();
            // Ids are sent in the given order. An empty array sends an empty list. A null array
            // throws NullPointerException, which this catch does not handle.
            for (int id : vozidla) array.put(id);
            request.put("vozidla_id", array);

            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get seznam vozidel
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public static void getSeznamVozidel(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.maps_loading_car_list, fm);

        try {
            JSONObject request = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequestType.seznamVozidel);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get vychozi vozidlo
     *
     * @param callback Callback
     */
    public static void getVychoziVozidlo(KJPDAListener callback) {

        try {
            JSONObject request = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequestType.vychoziVozidlo);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Get seznam ridicu
     *
     * @param fm       FragmentManager
     * @param callback Callback
     */
    public static void getSeznamRidicu(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingDriverList, fm);

        try {
            JSONObject request = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequestType.seznamRidicu);

        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Find car by id
     *
     * @param id       ids of vozidla
     * @param vozidla  array of vozidla
     * @return Found vozidlo
     */
    public static Vozidlo findVozidloById(int id, Vozidlo[] vozidla) {
        // Linear scan that returns the first vehicle with a matching ID, or null if none matches.
        // A null array or a null element throws NullPointerException.
        for (Vozidlo auto : vozidla)
            if (auto.ID == id)
                return auto;

        return null;
    }

    /**
     * Get drawable state
     * @return Found icon
     */
    public int getDrawableBigState() {

        // Stav is used as an ordinal index into StavVozidla, so it must lie in 0..7. Any other
        // value throws ArrayIndexOutOfBoundsException before the default branch is reached.
        switch (StavVozidla.values()[Stav]) {
            case Deaktivace:
                return R.drawable.big_state_deactivated;
            case Demontaz:
                return R.drawable.big_state_disassembled;
            case Montaz:
                // Montaz shares no icon with the transfer states and gets its own "not" image.
                return R.drawable.big_state_not;
            case Premontaz:
            case ZmenaVerze:
                return R.drawable.big_state_transfer;
            case Offline:
                return R.drawable.big_state_offline;
            case Suspendace:
                return R.drawable.big_state_suspended;
            case Aktivni:
            default:
                return R.drawable.big_state_active;
        }
    }

    /**
     * Two vehicles are equal when their IDs match, whatever their other fields. Any non-Vozidlo is
     * compared by identity.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Vozidlo)
            return ((Vozidlo) object).ID == ID;
        else
            return super.equals(object);
    }

    @Override
    public int hashCode() {
        return ID;
    }

    /**
     * Enumtypes sloužící pro dostupné statusy vozidel.
     */
    public enum StavVozidla {
        /**
         * Declaration order is what Stav indexes in getDrawableBigState. Reordering or inserting
         * constants changes which state each Stav number means.
         */
        Aktivni,
        Suspendace,
        Deaktivace,
        Montaz,
        Premontaz,
        Demontaz,
        ZmenaVerze,
        Offline
    }

    /**
     * Enumtypes sloužící pro dostupné statusy zamceni vozidel.
     */
    public enum StavZamkuVozidla {
        /**
         * Set only through setStavUzamceno: true, false and null Zamceno map to these three in
         * order.
         */
        Uzamceno,
        Odemceno,
        Nedostupne
    }

    /**
     * Druhy vozidel
     */
    public static enum DruhVozidla {
        OsobniAutomobil,
        NakladniVozidlo,
        PracovniStroj,
        Motocykl,
        Traktor,
        Autobus,
        Jerab,
        UzitkoveVozidlo,

        /*
         * „Osobní jednotka“ je zvláštní typ vozidla, kam patří různá
		 * zařízení co nejsou tradičně auto, ale mohou být ve vozidle – GPS
		 * lokátory, snímače teploty, tachometry atd.
		 */
        OsobniJednotka,
        /*
         * Snad ani nepatří „vozovému parku“, ale jinak fungují stejně jako
		 * ostatní vozidla.
		 */
        Objekt,
        Kontejner,
        Naves,
        Prives,
        Vagon,
        Lod,
        Letadlo,
        Vlak,
        Ostatni
    }

    /**
     * Tarify vozidle
     */
    public static enum TarifVozidla {
        Lite,
        Standard,
        Bussiness
    }
}
