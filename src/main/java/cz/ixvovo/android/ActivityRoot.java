package cz.ixvovo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities. While one is resumed it receives the device results that
 * FcmMessagingService broadcasts as NOTIF_RECEIVED.
 */
public class ActivityRoot extends FragmentActivity {

	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleNotification(intent, false);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mNotificationReceiver, new IntentFilter(getPackageName() + ".NOTIF_RECEIVED"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mNotificationReceiver);
		super.onPause();
	}

	/**
	 * Applies a device push; switchToUnit is true when the user tapped its notification.
	 */
	public void handleNotification(Intent intent, boolean switchToUnit) {
	}
}
