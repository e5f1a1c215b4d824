/*
 * Sends Google Analytics hits through the application's default tracker: a screen view named by a
 * GAScreen label, or an event in category "Action" labelled by a GAAction.
 */
package cz.ixvovo.android.common;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.ixvovo.android.KJPda;

public class GAHelper {

	public static void sendScreenName (GAScreen screen)
	{
		Tracker analiticsTracker = KJPda.getApplication().getDefaultTracker();
		analiticsTracker.setScreenName(screen.toString());
		analiticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public static void sendAction (GAAction action)
	{
		Tracker analiticsTracker = KJPda.getApplication().getDefaultTracker();
		analiticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction(action.toString()).build());
	}
}
