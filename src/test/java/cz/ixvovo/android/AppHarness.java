package cz.ixvovo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.lang.reflect.Field;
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
		NetworkUtils.INSTANCE.url = server.url();
		NetworkUtils.INSTANCE.trafficUrl = server.trafficUrl();
		Tracker.HITS.clear();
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
			if (condition.getAsBoolean()) {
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

	/** Waits for the next activity that the app starts and brings it up. */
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
		ActivityController<T> controller = Robolectric.buildActivity(type, found[0]);
		return controller.setup().get();
	}

	/** The program's start: LaunchActivity, then ActivityTabHost, which sends a new user to ActivityLogin. */
	protected static ActivityLogin start() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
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
