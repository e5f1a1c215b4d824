/*
 * Holds one process-wide Volley queue and sends JSON requests through it: app-server calls that
 * carry the stored session id, traffic-service calls, and plain GETs to map and position services.
 * When a session runs out, reauthenticate logs in again with the saved credentials. This enum
 * receives the login answer in onResponse and replays the remembered request with the new session
 * id. Separately, getGPSBody and getPosledniTrasa make blocking POSTs with a per-call Apache
 * HttpClient whose TLS trust follows the platform store. They stream-parse the answer with Gson's
 * JsonReader and write route points to the content provider in batches. The server address in url
 * and the remembered request are state shared by all these paths.
 */
package cz.ixvovo.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public enum NetworkUtils implements KJPDARequest.KJPDAListener {
    INSTANCE;
    SharedPreferences prefs;
    private final String TAG = "NetworkUtils";
    /**
     * Single Volley queue shared by every asynchronous request here, built once in the constructor
     * with the application context.
     */
    private RequestQueue mQueue;
    /**
     * Base address of the app server, read once at construction; makeRequest and getHttpResponse
     * append "/" plus a method name to it.
     */
    public String url;
    public String trafficUrl;
    private Gson _gson;

    public static final String REAUT = "reaut";


    /**
     * Sent as typ_aplikace in the login body built by reauthenticate.
     */
    private static final byte TYP_APLIKACE = 0;

    /**
     * Runs once, when INSTANCE is first touched, so KJPda's application must already exist: both
     * the queue and the server address come from it.
     */
    NetworkUtils() {
        mQueue = Volley.newRequestQueue(KJPda.getApplication());
        url = KJPda.getServerAddress();

        trafficUrl = "https://traffic.provider.example/mobile/pdajson.asmx";

        _gson = new Gson();
    }

    /**
     * Goes through a String: the JSONObject is serialised and Gson maps its keys onto the fields
     * of c, ignoring keys that have no matching field.
     */
    public <T> T parse(JSONObject json, Class<T> c) {
        return _gson.fromJson(json.toString(), c);
    }

    /**
     * Plain GET, because a null body makes Volley's JsonObjectRequest use GET. No tag or retry
     * policy is set, so Volley's defaults apply and stopAllPositions never cancels it.
     */
    public void makeGoogleRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);

        mQueue.add(jsObjectRequest);
    }

    public void makeOsmRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Log.e(TAG, "Convert gps to address request: " + url);
        // Anonymous subclass only to send a User-agent header; the returned map replaces Volley's
        // headers, which are empty by default.
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "KJPDA");

                return headers;
            }

        };

        mQueue.add(jsObjectRequest);
    }

    /**
     * Same GET as makeGoogleRequest, differing only in its log line.
     */
    public void makePositionRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Log.e(TAG, "Position service request: " + url);
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);

        mQueue.add(jsObjectRequest);
    }

    /**
     * Stores the token together with the current app version and a fresh expiry; reauthenticate
     * later sends this token in the login body.
     */
    public void storeRegistrationId(Context context, String registrationId) {
        int appVersion = Utils.getAppVersion(context);
        Log.i(null, "Saving regId on app version " + appVersion);

        SharedSettingsHelper.INSTANCE.saveValueInt("appVersion", appVersion);
        SharedSettingsHelper.INSTANCE.saveValueString("registration_id", registrationId);

        /**
         * Aktualizujeme expiraci registrace. Za týden pojede znovu registrace
         */
        long expirationTime = System.currentTimeMillis() + 604800000L;
        // 604800000 ms is 7 × 24 × 3600 × 1000, so the stored time lies exactly seven days after
        // now.
        SharedSettingsHelper.INSTANCE.saveValueLong("onServerExpirationTimeMs", expirationTime);
    }

    /**
     * True once the current time passes the stored expiry time.
     */
    private boolean isRegistrationExpired() {
        long expirationTime = SharedSettingsHelper.INSTANCE.getValueLong("onServerExpirationTimeMs");
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Posts the body to url/methodName with the caller's listener and type. The caller's
     * JSONObject is changed in place, because session_id is added to it.
     */
    public void makeRequest(JSONObject jsonObject, KJPDARequest.KJPDAListener listener, KJPDARequest.KJPDARequestType type) throws JSONException {

        // Login and forgotten password run before a session exists, so only the other types get
        // session_id.
        if (type != KJPDARequest.KJPDARequestType.login && type != KJPDARequest.KJPDARequestType.heslozapomenute) {
            jsonObject.put("session_id", Utils.getSessionId(KJPda.getApplication()));
        }

        KJPDARequest jsObjectRequest = new KJPDARequest(url + "/" + type.getMethodName(), jsonObject, listener, type);
        // login body carries the password, so it is not written to the log
        Log.e("Request", "url: " + this.url + "/" + type.getMethodName() + ", request object: "
                + (type == KJPDARequest.KJPDARequestType.login ? "(hidden)" : jsonObject.toString()));

        // Message-related types are logged a second time under an FCM tag.
        if (type == KJPDARequest.KJPDARequestType.overPristupHlaseni
                || type == KJPDARequest.KJPDARequestType.hlaseniInicializace
                || type == KJPDARequest.KJPDARequestType.hlaseniNacist
                || type == KJPDARequest.KJPDARequestType.hlaseniPocetNeprectenychZprav
                || type == KJPDARequest.KJPDARequestType.hlaseniAktualizovatPrectene) {
            Log.e("FCM - Request", "url: " + this.url + "/" + type.getMethodName() + ", request object: " + jsonObject.toString());
        }

        // Only the multi-vehicle last-position type gets its own tag, which lets stopAllPositions
        // cancel those requests alone; every other request shares the tag "tag".
        if (type != KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel) {
            jsObjectRequest.setTag("tag");
        } else {
            jsObjectRequest.setTag(type.name());
        }

        // 60 s initial timeout, one retry and backoff multiplier 1, so the retry also waits 60 s:
        // about 120 s at most before the error reaches the listener.
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

        mQueue.add(jsObjectRequest);
    }

    /**
     * ApID is written into the caller's object, then the body is posted to trafficUrl/methodName.
     * Each request is tagged with its type name, so queued requests of one type share one tag.
     */
    public void makeTrafficReqeust(JSONObject jsonObject, TrafficRequest.TrafficRequestListener listener, TrafficRequest.TrafficRequestType type) throws JSONException {
        jsonObject.put("ApID", "YOUR_TRAFFIC_AP_ID");

        TrafficRequest jsObjectRequest = new TrafficRequest(trafficUrl + "/" + type.getMethodName(), jsonObject, listener, type);
        jsObjectRequest.setTag(type.name());

        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

        mQueue.add(jsObjectRequest);
    }

    /**
     * Queues a ready request unchanged: no session_id, tag or retry policy is added here.
     * onResponse uses it to replay a request after a new login.
     */
    public void makeRequest(KJPDARequest jsObjectRequest) {
        mQueue.add(jsObjectRequest);
    }

    /**
     * Cancels every queued or running request tagged with the multi-vehicle position type; Volley
     * delivers no response for a cancelled request.
     */
    public void stopAllPositions() {
        mQueue.cancelAll(KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel.name());
    }

    /**
     * Request to replay once the next login succeeds. There is one field for all callers, so a
     * second reauthenticate before the first login answers replaces it and only the later request
     * is repeated.
     */
    private KJPDARequest lastRequest;

    /**
     * Logs in again with the saved user name, password and registration token. This enum is the
     * listener, so the answer comes to onResponse; a JSONException only prints its trace and
     * nothing is sent.
     */
    public void reauthenticate(KJPDARequest lastRequest) {
        this.lastRequest = lastRequest;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("jmeno", SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
            jsonObject.put("heslo", SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
            jsonObject.put("verze_aplikace", 4);
            jsonObject.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
            jsonObject.put("typ_aplikace", TYP_APLIKACE);

            makeRequest(jsonObject, this, KJPDARequest.KJPDARequestType.login);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
        switch (requestType) {
            case login:
                Log.d("FCM", "login response: " + response);
                CallPrihlaseniResult callPrihlaseniResult = parse(response, CallPrihlaseniResult.class);

                try {
                    // Stored before the result is checked; a missing SessionID only prints a trace
                    // and leaves the old session id in place.
                    Utils.saveSessionId(response.getString("SessionID"), KJPda.getApplication());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PrihlaseniVysledek prihlaseniVysledek = PrihlaseniVysledek.get(callPrihlaseniResult.PrihlaseniVysledek);

                // On success, the replay body is rebuilt from the stored request's raw body read
                // as UTF-8, and session_id is overwritten with the new one. Url, listener and type
                // are copied over. A failure while rebuilding ends the same way as a rejected
                // login.
                if (prihlaseniVysledek == PrihlaseniVysledek.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(lastRequest.getBody(), "utf-8"));
                        jsonObject.put("session_id", Utils.getSessionId(KJPda.getApplication()));

                        KJPDARequest repeatRequest = new KJPDARequest(lastRequest.getUrl(), jsonObject, lastRequest.getKJPDAListener(), lastRequest.getKJPDARequestType());

                        makeRequest(repeatRequest);
                    } catch (UnsupportedEncodingException | JSONException e) {
                        onReauthenticateError();
                    }
                } else {
                    onReauthenticateError();
                }
                break;
        }
    }

    @Override
    public void onReauthenticateError() {
        DialogHelper.INSTANCE.dismissProgressDialog();
    }

    @Override
    public void onVolleyError(VolleyError volleyError) {
        onReauthenticateError();
    }

    /**
     * Streams the route-points answer without building a tree. A name "d" steps into the wrapper
     * object, "Status" is kept, and every array met is read as positions. The result tells whether
     * positions reached the database, or after a failure whether Status was above zero.
     */
    private boolean parseGPSPolohy(Reader stringReader) throws JSONException, ParseException, IOException {
        int status = 0;

        final ArrayList<GPSPoloha> positions = new ArrayList<>();
        int saved = 0;

        JsonReader jsr = null;

        try {
            jsr = new JsonReader(stringReader);
            jsr.setLenient(true);

            jsr.beginObject();

            while (jsr.hasNext()) {
                switch (jsr.peek()) {
                    case NAME:
                        String name = jsr.nextName();
                        if (name.equals("d")) {
                            jsr.beginObject();
                        } else if (name.equals("Status")) {
                            status = jsr.nextInt();
                        }
                        break;
                    case BEGIN_ARRAY:
                        jsr.beginArray();

                        while (jsr.hasNext()) {
                            positions.add(GPSPoloha.parsePoloha(jsr));

                            /**
                             * Uložíme polohy po 500ti, ať to hned vidíme v DB. Co kdyby nám JsonReader shořel na celým response
                             */
                            if (positions.size() == 500) {
                                // Example: 1,200 points are written as 500 and 500 inside the
                                // loop, with saved reaching 1,000, and the last 200 after the
                                // loop.
                                PolohyMeta.insertPolohy(KJPda.getResolver(), positions);
                                saved += positions.size();
                                positions.clear(); //připravíme se na další dávku poloh
                            }
                        }

                        jsr.endArray();
                        break;
                    case NULL:
                        jsr.nextNull();
                        break;
                    case STRING:
                        jsr.nextString();
                        break;
                    default:
                        break;
                }
            }

            jsr.endObject();

        } catch (Throwable throwable) {

            /**
             * pro jistotu uložíme ešče jednou, i kdyby se nám obálka rvala
             */
            try {
                // Any failure ends here, including a null reader, which JsonReader rejects when it
                // is built. Points read since the last batch are still inserted and the reader is
                // closed. The result then depends only on Status, which stays 0 if it was not read
                // yet.
                if (positions.size() != 0) {
                    PolohyMeta.insertPolohy(KJPda.getResolver(), positions);
                }
            } finally {
                if (jsr != null) {
                    jsr.close();
                }
            }
            return status > 0;
        }

        jsr.close();

        // With nothing left over, the result says whether any 500-point batch was written: 1,000
        // points give two batches and true, while an empty array gives false.
        if (positions.size() == 0) {
            Log.e("PolohyMeta", "insertPolohy size 0");
            return saved > 0;
        } else {
            Log.e("PolohyMeta", "insertPolohy v pohode");
            PolohyMeta.insertPolohy(KJPda.getResolver(), positions);
            return true;
        }
    }

    /**
     * Builds a fresh client for each call: HTTP/1.1, UTF-8 content, 60 s connect and read
     * timeouts, port 80 for http and 443 for https through MySSLSocketFactory. If any step throws,
     * a DefaultHttpClient with library defaults is returned, so callers always get a client.
     */
    private HttpClient getNewHttpClient() {
        try {
            // An empty keystore is loaded only to satisfy the SSLSocketFactory constructor;
            // MySSLSocketFactory takes its trust decisions from the platform store.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(params, 60000);
            HttpConnectionParams.setSoTimeout(params, 60000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Blocking: it posts to bodytrasy and stores points while parseGPSPolohy reads them, so it
     * must run off the main thread. Any caught failure gives false.
     */
    public boolean getGPSBody(JSONObject jsonObject) {
        try {
            return parseGPSPolohy(getHttpResponse(jsonObject, "bodytrasy"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "getPosledniTrasa: ", e);
        }
        return false;
    }

    /**
     * Blocking call to poslednitrasa. It returns null when the request fails, on an IOException,
     * when Status is not 0 or when Trasa is null.
     */
    public Trasa getPosledniTrasa(JSONObject jsonObject, boolean parseGPS) {
        try {
            return parsePosledniTrasa(getHttpResponse(jsonObject, "poslednitrasa"), parseGPS);
        } catch (IOException e) {
            Log.e(TAG, "getPosledniTrasa: ", e);
            return null;
        }
    }

    /**
     * Reads the answer as one flat stream of names: "d" and "Trasa" only step into their objects,
     * so route fields are matched wherever they appear. Unknown names are skipped, and so is
     * Polohy unless parseGPS is set.
     */
    private Trasa parsePosledniTrasa(Reader stringReader, boolean parseGPS) throws IOException {
        int status = 0;

        Trasa trasa = new Trasa();

        if (stringReader == null) return null;

        JsonReader jsr = null;

        try {
            jsr = new JsonReader(stringReader);
            jsr.setLenient(true);

            jsr.beginObject();

            while (jsr.hasNext()) {
                String name = jsr.nextName();

                if (name.equals("d")) {
                    jsr.beginObject();
                } else if (name.equals("Trasa")) {
                    // A null Trasa makes the whole result null.
                    if (jsr.peek() == JsonToken.NULL) {
                        jsr.nextNull();
                        trasa = null;
                    } else {
                        jsr.beginObject();
                    }
                } else if (name.equals("Status")) {
                    status = jsr.nextInt();
                } else if (name.equals("ID")) {
                    trasa.ID = jsr.nextInt();
                } else if (name.equals("Vyjezd")) {
                    trasa.Vyjezd = jsr.nextString();
                } else if (name.equals("MaxRychlost")) {
                    trasa.MaxRychlost = jsr.nextInt();
                } else if (name.equals("Prijezd")) {
                    trasa.Prijezd = jsr.nextString();
                } else if (name.equals("MistoVyjezdu")) {
                    trasa.MistoVyjezdu = jsr.nextString();
                } else if (name.equals("MistoPrijezdu")) {
                    trasa.MistoPrijezdu = jsr.nextString();
                } else if (name.equals("Ridic")) {
                    trasa.Ridic = jsr.nextString();
                } else if (name.equals("RidicID")) {
                    trasa.RidicID = jsr.nextString();
                } else if (name.equals("DelkaSoukroma")) {
                    trasa.DelkaSoukroma = jsr.nextDouble();
                } else if (name.equals("DelkaFiremni")) {
                    trasa.DelkaFiremni = jsr.nextDouble();
                } else if (name.equals("Soukroma")) {
                    trasa.Soukroma = jsr.nextBoolean();
                } else if (name.equals("Zakazky")) {
                    // nextString does not accept a JSON null, so nullable strings are consumed
                    // with nextNull and leave the field unset.
                    if (jsr.peek() == JsonToken.NULL) {
                        jsr.nextNull();
                    } else {
                        trasa.Zakazky = jsr.nextString();
                    }
                } else if (name.equals("Ucel")) {
                    trasa.Ucel = jsr.nextString();
                } else if (name.equals("Poznamka")) {
                    if (jsr.peek() == JsonToken.NULL) {
                        jsr.nextNull();
                    } else {
                        trasa.Poznamka = jsr.nextString();
                    }
                } else if (name.equals("Ukoncena")) {
                    trasa.Ukoncena = jsr.nextBoolean();
                } else if (name.equals("Polohy") && parseGPS) {
                    trasa.parsePolohy(jsr);
                } else {
                    jsr.skipValue();
                }
            }

            jsr.endObject();
        } finally {
            if (jsr != null) {
                jsr.close();
            }
        }

        // Any non-zero Status discards the parsed route.
        if (status != 0) {
            trasa = null;
        }

        return trasa;
    }

    /**
     * Posts the JSON body, with the current session_id, to url/methodName. It reads the whole
     * answer into memory before returning, because the finally block shuts the connection manager
     * down. Any exception gives null.
     */
    private Reader getHttpResponse(JSONObject jsObject, String methodName) {
        StringReader stringReader;
        HttpClient httpclient = null;

        try {
            HttpPost post = new HttpPost(url + "/" + methodName);
            httpclient = getNewHttpClient();

            post.addHeader("Content-Type", "application/json");

            jsObject.put("session_id", Utils.getSessionId(KJPda.getApplication()));

            // StringEntity(String) encodes with ISO-8859-1, so the UTF-8 bytes are first turned
            // into a string of one char per byte. Example: č becomes bytes C4 8D, two Latin-1
            // chars, which are written out again as C4 8D.
            StringEntity se = new StringEntity(new String(jsObject.toString().getBytes("UTF-8"), "ISO-8859-1"));
            post.setEntity(se);

            HttpResponse response = httpclient.execute(post);

            // UTF-8 is used only when the response declares no charset of its own.
            String resultAll = EntityUtils.toString(response.getEntity(), "UTF-8");
            stringReader = new StringReader(resultAll);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }

        return stringReader;
    }

    /**
     * Socket factory whose sockets come from its own TLS context, not from the one the superclass
     * builds from the keystore.
     */
    class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // system trust store decides whether the server chain is trusted
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The platform check runs first and throws on an untrusted chain. Then the
                    // leaf certificate's dates are checked against now, and an expired or not yet
                    // valid leaf becomes a CertificateException.
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    try {
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Only the trust manager is set: null key managers mean no client certificate is
            // offered, and null lets the default random source be used.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        /**
         * Both socket paths go through sslContext: this one wraps an existing connection, and the
         * other creates an unconnected socket.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
