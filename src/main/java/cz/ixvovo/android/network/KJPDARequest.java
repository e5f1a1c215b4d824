/*
 * Sends one JSON request to the KJPDA API through Volley and routes its result to a KJPDAListener,
 * tagged with the KJPDARequestType that created it. Transport errors go straight to onVolleyError.
 * The "log" and "heslozmena" replies are passed on whole. Every other reply is unwrapped from its
 * "d" object and checked for a Neprihlasen status; that case goes to NetworkUtils to
 * reauthenticate, while any other status has its SessionID saved before reaching the listener.
 * getMethodName maps each constant to the server method name that deliverResponse compares
 * against.
 */
package cz.ixvovo.android.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.OpenLayersMapFragment;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.VysledekOperace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Třída realizující jeden konkrétní požadavek chování na API aplikace KJPDA.
 * Třída rovněž řeší zpracování návratových hodnot a chyb.
 */
public class KJPDARequest extends JsonObjectRequest {
    private final String TAG = "KJPDARequest";

    /**
     * Decides which parsing branch deliverResponse takes, and is handed back to the listener with
     * the result.
     */
    private KJPDARequestType mType;
    /**
     * May be null; each delivery path checks it before use, so without a listener the reply is
     * only logged or used to reauthenticate.
     */
    private KJPDAListener mListener;

    public KJPDARequest(String postUrl, JSONObject jsonData, KJPDAListener listener, KJPDARequestType type) {
        // Volley's own listeners are null because deliverResponse and deliverError are overridden
        // and report through mListener; with non-null jsonData this Volley constructor sends a
        // POST, otherwise a GET.
        super(postUrl, jsonData, null, null);
        mType = type;
        mListener = listener;
    }

    /**
     * Accessors for the values fixed in the constructor; nothing in this class changes them
     * afterwards.
     */
    public KJPDARequestType getKJPDARequestType() {
        return mType;
    }

    public KJPDAListener getKJPDAListener() {
        return mListener;
    }

    @Override
    public void deliverError(VolleyError error) {
        // With a null listener the error is dropped; nothing here retries or reauthenticates after
        // a transport error.
        if (mListener != null) {
            mListener.onVolleyError(error);
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Log.d(TAG, "deliverResponse: " + response);
        // Only logs the raw reply under a separate tag for this one method name; processing
        // continues the same way.
        if (mType.getMethodName().equals("aktualnipozice")) {
            Log.i("PosledniPozice", "response: " + response.toString());
        }

        // These two method names skip the "d" unwrapping, the status check and the session saving:
        // the listener gets the whole response, and only when its "d" is present and not JSON
        // null.
        if (mType.getMethodName().equals("log") || mType.getMethodName().equals("heslozmena")) {
            if (!response.isNull("d")){
                if (mListener != null) {
                    mListener.onResponse(response, mType);
                }
            }
            // Returning here keeps these replies out of the Status and SessionID handling below.
            return;
        }

        try {
            // A missing or JSON-null "d" ends processing with no callback at all, so the listener
            // hears of neither success nor failure.
            JSONObject json = response.isNull("d") ? null : response.getJSONObject("d");
            if(json == null) {
                return;
            }

            //pokud byl vrácen status "Neprihlasen", přihlásíme uživatele znovu
            //novým požadavkem pro autentizaci
            if (
                    VysledekOperace.get(json.getInt("Status"))
                    == VysledekOperace.Neprihlasen)
            {
                // Reached when "Status" maps to Neprihlasen; a missing "Status" key makes getInt
                // throw a JSONException, which is only logged.
                Log.d(TAG, "Neprihlasen");
                OpenLayersMapFragment.authRefresh = true;
                // This request is passed to NetworkUtils, and the listener gets no onResponse from
                // this attempt.
                NetworkUtils.INSTANCE.reauthenticate(this);

            } else {
                // Uložení ID aktuální session
                Utils.saveSessionId(json.getString("SessionID"), KJPda.getApplication());
                // Reached only after SessionID has been read and saved; a reply without
                // "SessionID" throws first, and the listener is never told.
                if (mListener != null) {
                    mListener.onResponse(json, mType);
                }
            }
        } catch(JSONException ex) {
            // Parse failures are logged and not forwarded, so callers get no error callback for a
            // malformed reply.
            Log.e(TAG, "deliverResponse: ", ex);
        } catch (Throwable ex) {
            // Also catches exceptions thrown from inside the listener's onResponse, so none escape
            // this method.
            Log.e(TAG, "deliverResponse: ", ex);
        }
    }

    /**
     * onResponse receives the unwrapped "d" object, or the whole reply for log and heslozmena,
     * together with the request type; onVolleyError receives transport errors;
     * onReauthenticateError is never called in this class.
     */
    public interface KJPDAListener {
        public void onResponse(JSONObject response, KJPDARequestType requestType);
        public void onVolleyError(VolleyError error);
        public void onReauthenticateError();
    }

    /**
     * Each constant selects a server method name and travels back to the listener, so one listener
     * can tell apart the replies for several request types.
     */
    public enum KJPDARequestType
    {
        login,
        seznamVozidel,
        vychoziVozidlo,
        odhlasit,
        odhlasitUkoncit,
        stavExternichZarizeni,
        posledniPozice,
        stavTachometru,
        stavNadrze,
        posledniTrasa,
        setAlertZamekVozidla,
        alertZamekVozidla,
        setStavNadrze,
        setStavTachometru,
        seznamRidicu,
        seznamUceluTrasy,
        zmenaTrasy,
        posledniPoziceViceVozidel,
        trasy,
        vydaje,
        bodyTrasy,
        seznamMen,
        seznamPaliv,
        seznamServisnichUkonu,
        nastavExterniZarizeni,
        vydajVychoziHodnoty,
        nejblizsiJednotkaOkoliBodu,
        zapisVydaj,
        vratExterniZarizeni,
        alertZamekVozidlaRefresh,
        seznamBodu,
        nastaveniUzivatele,
        ikona,
        hlaseniInicializace,
        hlaseniNacist,
        overPristupHlaseni,
        hlaseniPocetNeprectenychZprav,
        hlaseniAktualizovatPrectene,
        stavNadrzePosledniTrasa,
        log,
        heslozapomenute,
        heslozmena,
        ;

        /**
         * Several constants share a name: odhlasit and odhlasitUkoncit both give "odhlasit", and
         * alertZamekVozidla and alertZamekVozidlaRefresh both give "vratalertzamekvozidla".
         * Callers must therefore compare enum values, not names, to tell them apart.
         */
        public String getMethodName() {
            switch (this) {
                case login:
                    return "prihlasituzivatele";
                case seznamVozidel:
                    return "seznamdostupnychjednotek";
                case vychoziVozidlo:
                    return "vychozivozidloid";
                case odhlasit:
                    return "odhlasit";
                case odhlasitUkoncit:
                    return "odhlasit";
                case stavExternichZarizeni:
                    return "zjististavexternichzarizeni";
                case posledniPozice:
                    return "aktualnipozice";
                case stavTachometru:
                    return "stavtachometru";
                case stavNadrze:
                    return "stavnadrze";
                case posledniTrasa:
                    return "poslednitrasa";
                case setAlertZamekVozidla:
                    return "nastavalertzamekvozidla";
                case alertZamekVozidla:
                case alertZamekVozidlaRefresh:
                    return "vratalertzamekvozidla";
                case setStavNadrze:
                    return "zarovnatnadrz";
                case setStavTachometru:
                    return "zarovnattachometr";
                case posledniPoziceViceVozidel:
                    return "aktualnipozicevicevozidel";
                case trasy:
                    return "trasy";
                case bodyTrasy:
                    return "bodytrasy";
                case vydaje:
                    return "seznamvydaju";
                case seznamMen:
                    return "seznammen";
                case seznamPaliv:
                    return "seznampaliv";
                case seznamServisnichUkonu:
                    return "seznamservisnichukonu";
                case nastavExterniZarizeni:
                    return "nastavexternizarizeni";
                case vydajVychoziHodnoty:
                    return "vydajvychozihodnoty";
                case zmenaTrasy:
                    return "zmenatrasy";
                case seznamRidicu:
                    return "seznamridicu";
                case seznamUceluTrasy:
                    return "seznamucelutrasy";
                case nejblizsiJednotkaOkoliBodu:
                    return "nejblizsijednotkaokolibodu";
                case zapisVydaj:
                    return "zapisvydaj2";
                case vratExterniZarizeni:
                    return "vratexternizarizeni";
                case seznamBodu:
                    return "seznambodu";
                case nastaveniUzivatele:
                    return "nastaveniuzivatele";
                case ikona:
                    return "ikona";
                case hlaseniInicializace:
                    return "hlaseniinicializace";
                case hlaseniNacist:
                    return "hlaseninacist";
                case overPristupHlaseni:
                    return "overpristuphlaseni";
                case hlaseniPocetNeprectenychZprav:
                    return "hlasenipocetneprectenychzprav";
                case hlaseniAktualizovatPrectene:
                    return "hlaseniaktualizovatprectene";
                case stavNadrzePosledniTrasa:
                    return "stavnadrzeposlednitrasa";
                case heslozapomenute:
                    return "heslozapomenute";
                case log:
                    return "log";
                case heslozmena:
                    return "heslozmena";
                // Every listed constant has its own case; a new constant without one would get
                // null here, and the equals calls at the start of deliverResponse, outside its try
                // block, would then throw a NullPointerException.
                default:
                    return null;
            }
        }
    }
}
