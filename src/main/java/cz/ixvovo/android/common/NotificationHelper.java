/*
 * Shows app notifications through one lazily created instance that holds the first Context passed
 * to getInstance; contexts from later calls are ignored. createNotificationChannel registers the
 * default high-importance channel on Android 8.0 and later, where it must exist before
 * displayNotification can post to it. displayNotification builds an auto-cancelling notification
 * with the body as expanded text, adds default sound and vibration when the "Zvuk" setting allows,
 * and posts it under the given id.
 */
package cz.ixvovo.android.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

/**
 * This class is intended for displaying notifications
 *
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Derived from the package name, so the channel id differs for each application package.
     */
    public final static String DEFAULT_CHANNEL_ID = KJPda.getApplication().getPackageName() + ".DEFAULT";

    public final static String DEFAULT_CHANNEL_NAME = "Default";
    public static final int DEVICES_NOTIFICATION_ID = 1;

    private Context context;

    private static NotificationHelper instance;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * synchronized ensures that concurrent first calls create only one instance.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if(instance == null){
            instance = new NotificationHelper(context);
        }

        return instance;
    }

    /**
     * Notification channel is necessary for android 8.0 and higher
     *
     */
    public void createNotificationChannel() {
        // Channels don't exist below API 26, so the call does nothing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel
        CharSequence channelName = DEFAULT_CHANNEL_NAME;
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, channelName, importance);
        // Configure the notification channel
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        mNotificationManager.createNotificationChannel(notificationChannel);

        Log.d(TAG, "Notification channel created: " + DEFAULT_CHANNEL_ID + "/" + DEFAULT_CHANNEL_NAME);
    }

    public void displayNotification(String title, String body, String channelId, PendingIntent pi, int notificationId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setContentText(body);

        builder.setContentIntent(pi);
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // From Android 8.0 the channel's own settings govern sound and vibration, so these
        // defaults take effect only on older versions.
        if (SharedSettingsHelper.INSTANCE.getValueBooleanTrue("Zvuk")) {
            Log.d(TAG, "FCM - zvuk zapnut");
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notificationId, notification);
        }
    }

    public int getUniqueId() {
        // Seconds since the epoch modulo Integer.MAX_VALUE keep the id within int range; two calls
        // in the same second return the same id, and a notification posted with it replaces the
        // earlier one.
        return (int) ((System.currentTimeMillis() / 1000L) % Integer.MAX_VALUE);
    }
}
