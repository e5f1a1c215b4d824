/*
 * Volley JSON request for the traffic service that answers through one listener, told the request
 * kind, instead of Volley's two listeners. Answers are unwrapped from their "d" object before
 * delivery, and neither answers nor errors reach a fragment that is no longer attached. The type
 * enum gives the method name that NetworkUtils.makeTrafficReqeust appends to the service address.
 */
package cz.ixvovo.android.network;

import android.support.v4.app.Fragment;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficRequest extends JsonObjectRequest {
    private TrafficRequestType mType;
    private TrafficRequestListener mListener;

    public TrafficRequest(String url, JSONObject jsonRequest, TrafficRequestListener listener, TrafficRequestType type) {
        // Volley's listeners are null because deliverResponse and deliverError are overridden and
        // never call them; a non-null body makes this a POST.
        super(url, jsonRequest, null, null);
        this.mType = type;
        this.mListener = listener;
    }

    public TrafficRequestType getTrafficRequestType() {
        return mType;
    }

    public TrafficRequestListener getTrafficListener() {
        return mListener;
    }

    /** A fragment that has left its activity gets no answer (as in SaveTask.onPostExecute). */
    private boolean live() {
        // A null listener also counts as not live, so nothing is delivered to it.
        return mListener != null && !(mListener instanceof Fragment && ((Fragment) mListener).getActivity() == null);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (live()) {
            mListener.onVolleyError(error);
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        JSONObject objectWrapped = null;
        try {
            // A missing or JSON-null d ends delivery silently, and the listener hears nothing at
            // all.
            if (!response.isNull("d")) {
                objectWrapped = response.getJSONObject("d");
            }

            if (objectWrapped == null) {
                // nejaka validace, pri chybe response objekt nevrati element d, ale typ jiny ktery se pak nevleze do metody onResponse
                return;
            }
            if (live()) {
                mListener.onResponse(objectWrapped, mType);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // d is no object: the caller hears of it as of any failed request
            deliverError(new ParseError(e));
        }
    }

    public interface TrafficRequestListener {
        void onVolleyError(VolleyError error);

        void onResponse(JSONObject jsonObject, TrafficRequestType type);
    }

    public enum TrafficRequestType {
        aktualniSituaceOkoli, aktualniSituaceOkoliUseky, situaceUsekyDefinice, situaceKomunikaceUseky, aktualniSituaceHledat, situaceOblibeneDleIDs;

        /**
         * Each of the six constants maps to its service method name in PascalCase, so the trailing
         * null is reached by none of them.
         */
        public String getMethodName() {
            switch (this) {
                case aktualniSituaceOkoli:
                    return "AktualniSituaceOkoli";
                case aktualniSituaceOkoliUseky:
                    return "AktualniSituaceOkoliUseky";
                case situaceUsekyDefinice:
                    return "SituaceUsekyDefinice";
                case situaceKomunikaceUseky:
                    return "SituaceKomunikaceUseky";
                case aktualniSituaceHledat:
                    return "AktualniSituaceHledat";
                case situaceOblibeneDleIDs:
                    return "SituaceOblibeneDleIDs";
            }
            return null;
        }
    }
}
