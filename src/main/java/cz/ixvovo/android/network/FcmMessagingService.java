package cz.ixvovo.android.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.ixvovo.android.ActivityTabHost;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.NotificationHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.NotificationType;
import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.model.VysledekOperace;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Služba zprostředkovávající zprávy odesílané z FCM (Firebase Cloud Messaging).
 * <p>
 * Jako zprávu očekává Json dokument, který obsahuje buď hlášení či akci. Každá
 * zpráva je nejprve zpracována zde a následně odeslána zprostřednictvím
 * broadcastu k uživateli (pokud se nachází v aplikaci) nebo jako Notifikace.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = FcmMessagingService.class.getSimpleName();

    /**
     * Klíč pod kterým je v Android Intentu předán typ notifikace.
     */
    public final static String TYPE = "type";
    /**
     * Klíč pod kterým je v Android Intentu předáno ID vozidla k notifikaci.
     */
    public final static String VEHICLEID = "unit";
    /**
     * Klíč pod kterým je v Android Intentu předán seznam zařízení ze zprávy.
     */
    public final static String DEVICES = "processDevicesMessage";
    /**
     * Klíč pod kterým je v Android Intentu předáno zda je zpráva chybná či ne.
     */
    public final static String SUCCES = "succes";
    /**
     * Klíč v nastavení, pod kterým se ukládá příznak přijaté notifikace o zařízeních.
     */
    public final static String CLOSEAPP = "close";
    /**
     * Klíč v nastavení, pod kterým se při notifikaci o zařízeních ukládá příznak nostaylogin.
     */
    public final static String NOSTAYLOGIN = "nostaylogin";

    private static final String KEY_TYPE = "typ";
    private static final String KEY_DATA = "json_data";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "New FCM token obtained: " + token);
        // Runs again on every token rotation, so the stored value is overwritten each time.
        NetworkUtils.INSTANCE.storeRegistrationId(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "New FCM message received");

        // Pokud není uživatel přihlášen, tak zprávu odmítáme
        //TODO bude to správné ??
        if (!SharedSettingsHelper.INSTANCE.getValueBoolean("login", this)) {
            return;
        }

        // Process any provided message
        Map<String, String> data = remoteMessage.getData();
        Log.i(TAG, "New FCM message received: " + data.toString());
        if (!data.containsKey(KEY_TYPE)) {
            Log.e(TAG, String.format("FCM message does not contain required key '%s' !!", KEY_TYPE));
            return;
        }
        if (!data.containsKey(KEY_DATA)) {
            Log.e(TAG, String.format("FCM message does not contain required key '%s' !!", KEY_DATA));
            return;
        }

        // The key checks above only ensure presence; typ must also be a decimal integer string for
        // Integer.valueOf.
        switch (NotificationType.get(Integer.valueOf(data.get(KEY_TYPE)))) {
            case reports:
                processReportMessage(data.get(KEY_DATA));
                break;
            case devices:
                processDevicesMessage(data.get(KEY_DATA));
                break;
            case unknown:
                Log.e(TAG, "Unknown type of notification!");
                break;
            default:
                break;
        }
    }

    private void processReportMessage(String json) {
        // The unread counter is incremented and saved before parsing, so a malformed payload still
        // counts as unread.
        int neprectenychZprav = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") + 1;
        SharedSettingsHelper.INSTANCE.saveValueInt("neprectenychZprav", neprectenychZprav);
        Intent intent = new Intent();
        // This broadcast is sent before parsing, so receivers are notified even when the JSON
        // below fails.
        intent.setAction(getPackageName() + ".NEW_REPORT_RECEIVED");
        sendBroadcast(intent);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String heading = jsonObject.getString("nadpis");
            // popis may contain HTML; it is flattened to plain text for the notification body.
            String message = Html.fromHtml(jsonObject.getString("popis")).toString();

            Intent reportIntent = new Intent(this, ActivityTabHost.class);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            reportIntent.putExtra(TYPE, NotificationType.reports.getValue());
            // Unlike device notifications, which always use id 1, each report asks the helper for
            // its own id; as the request code it keeps device pushes from replacing these extras.
            int id = NotificationHelper.getInstance(this).getUniqueId();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, reportIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.getInstance(this).displayNotification(heading, message, NotificationHelper.DEFAULT_CHANNEL_ID, pendingIntent, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processDevicesMessage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String devices = jsonObject.getString("devices");
            // A missing key makes getString or getInt throw; the catch below then leaves no
            // notification at all.
            QueryType queryType = QueryType.getType(jsonObject.getInt("query_type"));

            VysledekOperace prihlaseniJednotky = VysledekOperace.get(jsonObject.getInt("status"));
            // unit is read for every status but is replaced by -1 on the error path.
            int unit = jsonObject.getInt("unit");
            switch (prihlaseniJednotky) {
                case Ok:
                    sendDevicesNotification(devices, unit, true, queryType, getString(R.string.notificationTitleOk), this);
                    break;
                case NedostupnaGRPSData:
                    sendDevicesNotification(devices, unit, false, queryType, getString(R.string.notificationTitleGPRSError), this);
                    break;
                default:
                    // null devices and unit -1 mark the error case; sendDevicesNotification then
                    // omits the detail extras.
                    sendDevicesNotification(null, -1, false, queryType, getString(R.string.notificationTitleError), this);
                    // The progress dialog is dismissed only on this error path.
                    DialogHelper.INSTANCE.dismissProgressDialog();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendDevicesNotification(String devices, int unit, boolean succes, QueryType queryType, String message, Context context) {
        // Typ dotazu: 1 pro zápis, jinak 0
        int Typ;
        if (queryType == QueryType.Zapis) {
            Typ = 1;
        } else {
            Typ = 0;
        }
        // Uložení dat o notifikaci
        SharedSettingsHelper.INSTANCE.saveValueBoolean(CLOSEAPP, true);
        // These values are saved even on the error path, so data left from an earlier message is
        // overwritten with -1 and null.
        SharedSettingsHelper.INSTANCE.saveValueInt(VEHICLEID, unit);
        SharedSettingsHelper.INSTANCE.saveValueBoolean(SUCCES, succes);
        SharedSettingsHelper.INSTANCE.saveValueInt(TYPE, Typ);
        SharedSettingsHelper.INSTANCE.saveValueString(DEVICES, devices);
        SharedSettingsHelper.INSTANCE.saveValueBoolean(NOSTAYLOGIN, true);

        // Seřízení a odeslání broadcastu s notifikací
        Intent broadcastIntent = new Intent(context.getPackageName() + ".NOTIF_RECEIVED");
        broadcastIntent.putExtra(TYPE, NotificationType.devices.getValue());
        // unit -1 means the error path, where only the type extra is sent.
        if (unit != -1) {
            broadcastIntent.putExtra(VEHICLEID, unit);
            broadcastIntent.putExtra(SUCCES, succes);
            // The QueryType enum is passed as a Serializable extra.
            broadcastIntent.putExtra("queryType", queryType);
            broadcastIntent.putExtra("devices", devices);
        }
        context.sendBroadcast(broadcastIntent);

        // Vytvoření intentu v případě kliknutí na notifikaci
        Intent notificationIntent = new Intent(context, ActivityTabHost.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(TYPE, NotificationType.devices.getValue());
        if (unit != -1) {
            notificationIntent.putExtra(VEHICLEID, unit);
            notificationIntent.putExtra(SUCCES, succes);
            notificationIntent.putExtra("queryType", queryType);
            notificationIntent.putExtra("devices", devices);
        }
        // Request code 0 for every device result, so FLAG_UPDATE_CURRENT puts the newest one's
        // extras into the one device notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fixed id 1, so a newer device notification replaces the previous one.
        NotificationHelper.getInstance(this).displayNotification(context.getString(R.string.notificationTitle), message, NotificationHelper.DEFAULT_CHANNEL_ID, pendingIntent, 1);
    }
}
