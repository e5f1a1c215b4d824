package cz.ixvovo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.NetworkUtils;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import serverstub.StubServer;

/**
 * Runs the app against a fresh server replacement for every test. The app keeps its state in enum
 * singletons that outlive Robolectric's per-test application, so they are pointed at this test's
 * application, preferences and server first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public abstract class AppHarness {

	/** Robolectric's own TabHost shadow adds no tab views; these let the real TabHost run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		set(SharedSettingsHelper.INSTANCE, "settings", prefs);
		set(SharedSettingsHelper.INSTANCE, "editor", prefs.edit());
		RequestQueue old = (RequestQueue) get(NetworkUtils.INSTANCE, "mQueue");
		old.stop();
		set(NetworkUtils.INSTANCE, "mQueue", Volley.newRequestQueue(RuntimeEnvironment.getApplication()));
		set(DialogHelper.INSTANCE, "progressDialog", null);
		set(DialogHelper.INSTANCE, "alertDialog", null);
		set(DialogHelper.INSTANCE, "repeat", 5);
		NetworkUtils.INSTANCE.url = server.url();
		NetworkUtils.INSTANCE.trafficUrl = server.trafficUrl();
		Tracker.HITS.clear();
		ActivityCarSelect.hasSelected = false;
		OpenLayersMapFragment.authRefresh = false;
		CONTROLLERS.clear();
		// Robolectric's networks have no type names; a device calls them WIFI and MOBILE.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Runs the main looper until the condition holds: Volley answers and tasks arrive there. */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (met(condition)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the looper until the app has sent nothing new to the server for 700 ms. */
	protected void settle() {
		long[] last = {-1, 0};
		idleUntil("the app to settle", () -> {
			int sent = server.requests.size();
			if (sent != last[0]) {
				last[0] = sent;
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 700;
		});
	}

	/** A condition that reads views the screen has not made yet is not met yet. */
	private static boolean met(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/** Lets the looper run for a while, for things that are awaited by their absence. */
	protected static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static final List<ActivityController<?>> CONTROLLERS = new ArrayList<>();

	/**
	 * Waits for the next activity that the app starts and brings it up; the activities that have
	 * finished meanwhile go down, as on a device.
	 */
	protected static <T extends Activity> T next(Class<T> type) {
		Intent[] found = new Intent[1];
		idleUntil(type.getSimpleName() + " to start", () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		for (ActivityController<?> old : CONTROLLERS) {
			Activity activity = old.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
				if (stage == Stage.RESUMED) {
					old.pause();
				}
				if (stage == Stage.RESUMED || stage == Stage.PAUSED) {
					old.stop();
				}
				old.destroy();
			}
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, found[0]);
		CONTROLLERS.add(controller);
		return controller.setup().get();
	}

	/** The program's start: LaunchActivity, then ActivityTabHost, which sends a new user to ActivityLogin. */
	protected static ActivityLogin start() {
		CONTROLLERS.add(Robolectric.buildActivity(LaunchActivity.class).setup());
		next(ActivityTabHost.class);
		return next(ActivityLogin.class);
	}

	/** Types the name and password into ActivityLogin's own fields and presses its button. */
	protected static void typeLogin(ActivityLogin login, String name, String password) {
		((EditText) login.findViewById(R.id.loginNameEdit)).setText(name);
		((EditText) login.findViewById(R.id.loginPasswordEdit)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Starts the app and logs in as the seeded user, landing on the main screen. */
	protected ActivityTabHost logIn() {
		ActivityLogin login = start();
		typeLogin(login, "novak", "heslo123");
		return next(ActivityTabHost.class);
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}
}
