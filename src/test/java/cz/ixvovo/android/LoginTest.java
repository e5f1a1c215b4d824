/*
 * Drives the login flow against the in-process server held in the inherited server field. Each
 * test starts an activity, types credentials or clicks, and lets the main looper run until a
 * toast, dialog or next activity appears. It then checks what the server recorded. Every read of
 * server.requests and server.stav holds the server's monitor. The private helpers at the end turn
 * that record into counts and build the expected toast texts.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;

import java.time.Duration;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

	@Test
	public void goodLoginLandsOnTheMainScreenWithTheVehiclesStored() {
		ActivityTabHost main = logIn();
		idleUntil("the tabs", () -> main.findViewById(android.R.id.tabs) != null && main.tabhost != null);
		// The expected numbers are the server's data for novak: vehicle 101 selected, four IDs in
		// VozidloMeta's selection, and 90 as the speed range kept in shared settings.
		assertEquals(101, VozidloMeta.getVybraneVozidlo().ID);
		assertEquals(4, VozidloMeta.getIdsSelection(main.getContentResolver()).size());
		assertEquals(90, SharedSettingsHelper.INSTANCE.getSpeedMaxRange());
	}

	@Test
	public void wrongPasswordShowsTheMessageAndStays() {
		ActivityLogin login = start();
		typeLogin(login, "novak", "spatne");
		// message() joins the generic loginError text and the specific reason with ": ", so the
		// toast must carry both.
		idleUntil("the message", () -> message(R.string.badPassword).equals(ShadowToast.getTextOfLatestToast()));
		stays(login);
	}

	@Test
	public void blockedUserGetsTheBlockedMessage() {
		ActivityLogin login = start();
		typeLogin(login, "blokovany", "heslo123");
		idleUntil("the message", () -> message(R.string.loginUserBlocked).equals(ShadowToast.getTextOfLatestToast()));
		stays(login);
	}

	/** J2 and J32 with keep-login: Back closes without logging out, the next start logs in by itself. */
	@Test
	public void keptLoginLogsInByItselfOnTheNextStart() {
		// One Back on the main screen finishes it, and logInAndClose returns that activity so this
		// can be checked.
		assertTrue(logInAndClose().isFinishing());
		Robolectric.buildActivity(LaunchActivity.class).setup();
		ActivityTabHost main = next(ActivityTabHost.class);
		idleUntil("the tabs", () -> main.tabhost != null);
		// Two login calls are expected, the typed one and the one LaunchActivity makes by itself.
		// No logout call proves Back kept the session.
		assertEquals(2, calls("prihlasituzivatele"));
		assertEquals(0, calls("odhlasit"));
		// started() drains queued start intents while it searches, so it runs last here.
		assertFalse(started(ActivityLogin.class));
	}

	@Test
	public void expiredPasswordLeadsThroughPassChange() {
		ActivityLogin login = start();
		typeLogin(login, "zmena", "heslo123");
		ActivityPassChange change = next(ActivityPassChange.class);
		// Giving ActivityPassChange the login as its calling activity lets it finish with a result
		// meant for that screen.
		shadowOf(change).setCallingActivity(login.getComponentName());
		changePassword(change, "heslo123", "noveHeslo", "noveHeslo");
		idleUntil("the change", change::isFinishing);
		// The result is fed into the login's onActivityResult by hand, which then opens the main
		// screen.
		shadowOf(login).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), null);
		next(ActivityTabHost.class);
		synchronized (server) {
			assertEquals("noveHeslo", server.stav.uzivatel("zmena").heslo);
		}
	}

	@Test
	public void forgottenPasswordIsSentForTheTypedName() {
		ActivityLogin login = start();
		((EditText) login.findViewById(R.id.loginNameEdit)).setText("nikdo");
		// "nikdo" is unknown to the server, so the first click must give the not-sent toast.
		login.findViewById(R.id.loginForgottenBtn).performClick();
		idleUntil("the refusal", () -> login.getString(R.string.loginPasswordNotSent).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) login.findViewById(R.id.loginNameEdit)).setText("novak");
		login.findViewById(R.id.loginForgottenBtn).performClick();
		idleUntil("the message", () -> login.getString(R.string.loginPasswordSent).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			// resetMaily holds only names a reset was sent for, so "[novak]" shows that the
			// refused name left no entry.
			assertEquals("[novak]", server.stav.resetMaily.toString());
		}
	}

	@Test
	public void logOutReturnsToLoginAndEndsTheSession() {
		ActivityTabHost main = logIn();
		idleUntil("the tabs", () -> main.tabhost != null);
		settle();
		// Advancing the main looper's clock by one second runs delayed posts due in that time
		// before the logout button is asserted shown and enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View out = main.findViewById(R.id.rightHeaderSmallBtn);
		assertTrue(shown(out) && out.isEnabled());
		out.performClick();
		next(ActivityLogin.class);
		// sessions() counts the server's open sessions, and logout must drop novak's only one.
		idleUntil("the session to end", () -> sessions() == 0);
		assertTrue(main.isFinishing());
	}

	/** Without keep-login the second Back logs out, but only within 2 s of the first. */
	@Test
	public void backTwiceWithoutKeepLoginLogsOut() {
		ActivityLogin login = start();
		// The switcher turns keep-login off for this login.
		login.findViewById(R.id.loginStaySwitcher).performClick();
		typeLogin(login, "novak", "heslo123");
		ActivityTabHost main = next(ActivityTabHost.class);
		idleUntil("the tabs", () -> main.tabhost != null);
		settle();
		main.onBackPressed();
		assertEquals(main.getString(R.string.onceMoreEnd), ShadowToast.getTextOfLatestToast());
		// 2001 ms is one millisecond past the 2 s window, so the next Back counts as a new first
		// press. The screen stays, and the session with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(1, sessions());
		// This third Back comes right after the second, inside the window, so it logs out.
		main.onBackPressed();
		next(ActivityLogin.class);
		idleUntil("the session to end", () -> sessions() == 0);
	}

	@Test
	public void crashReportReachesTheServer() throws Exception {
		CrashReportData report = new CrashReportData();
		report.put(ReportField.APP_VERSION_CODE, "4");
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: pad\n\tat cz.ixvovo.android.KJPda");
		new HockeySender().send(report);
		assertEquals(1, server.crashReports().size());
		// The report arrives form-encoded, so ':' becomes %3A, the space becomes +, the newline
		// %0A and the tab %09.
		assertTrue(server.crashReports().get(0).contains("STACK_TRACE=java.lang.IllegalStateException%3A+pad%0A%09at+cz.ixvovo.android.KJPda"));
		// The server files crash reports under the formKey string resource.
		assertTrue(server.crashes.containsKey(RuntimeEnvironment.getApplication().getString(R.string.formKey)));
	}

	@Test
	public void tokenReachesTheServerWithTheLogin() {
		String token = FirebaseInstanceId.getInstance().getInstanceId().getToken();
		// The service gets the token first, and the later login must carry it into novak's record.
		Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken(token);
		logIn();
		synchronized (server) {
			assertEquals(token, server.stav.uzivatel("novak").token);
		}
	}

	@Test
	public void analyticsHitsAreSentForTheScreens() {
		ActivityTabHost main = logIn();
		idleUntil("the tabs", () -> main.tabhost != null);
		// Tab 2 gives the VypisTras screen view. Dashboard comes from the first tab and the
		// Prihlaseni event from the login.
		main.tabhost.getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(hit("event", "action", GAAction.Prihlaseni.toString()));
		assertTrue(hit("screenview", "screen", GAScreen.Dashboard.toString()));
		assertTrue(hit("screenview", "screen", GAScreen.VypisTras.toString()));
	}

	/** The other refusals the server gives: each has its own message, and the screen stays. */
	@Test
	public void otherRefusalsShowTheirOwnMessages() {
		ActivityLogin login = start();
		// Each row pairs a user name with its expected reason. The unknown "nikdo" falls to
		// error_other.
		Object[][] cases = {{"nikdo", R.string.error_other}, {"firma", R.string.loginFirmBlocked}, {"beztarifu", R.string.loginUserNoTarif}};
		for (Object[] c : cases) {
			typeLogin(login, (String) c[0], "heslo123");
			idleUntil(c[0] + "'s message", () -> message((Integer) c[1]).equals(ShadowToast.getTextOfLatestToast()));
			// The same login screen takes all three attempts, so each must leave it up for the
			// next.
			stays(login);
		}
	}

	/** J2's refusal: a kept login the server no longer takes goes back to ActivityLogin with the message. */
	@Test
	public void refusedKeptLoginReturnsToLogin() {
		logInAndClose();
		synchronized (server) {
			// A changed password on the server makes the kept credentials fail on the next start.
			server.stav.uzivatel("novak").heslo = "jine";
		}
		Robolectric.buildActivity(LaunchActivity.class).setup();
		next(ActivityTabHost.class);
		// The main screen opens first, and the refusal then sends the user back to the login
		// screen.
		next(ActivityLogin.class);
		assertEquals(message(R.string.badPassword), ShadowToast.getTextOfLatestToast());
	}

	/** J2's other outcome: a kept login the server finds expired goes through ActivityPassChange and back in. */
	@Test
	public void expiredKeptLoginChangesThePasswordAndLogsIn() {
		logInAndClose();
		synchronized (server) {
			server.stav.uzivatel("novak").validniHeslo = false;
		}
		Robolectric.buildActivity(LaunchActivity.class).setup();
		next(ActivityTabHost.class);
		changePassword(next(ActivityPassChange.class), "heslo123", "noveHeslo", "noveHeslo");
		ActivityTabHost main = next(ActivityTabHost.class);
		idleUntil("the tabs", () -> main.tabhost != null);
		// Three logins are expected: the typed one, the automatic one after restart, and the one
		// after the password change.
		assertEquals(3, calls("prihlasituzivatele"));
	}

	@Test
	public void networkErrorOnLoginClosesTheProgressAndShowsTheError() {
		ActivityLogin login = start();
		// Requests go to port 1 on the loopback address, where the connection is expected to fail.
		// The failure shows as an alert dialog, not a toast.
		NetworkUtils.INSTANCE.url = "http://127.0.0.1:1/ws";
		typeLogin(login, "novak", "heslo123");
		idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& login.getString(R.string.error_connection).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		stays(login);
	}

	/** The pass change refuses differing new passwords before sending, and a wrong old one from the server. */
	@Test
	public void passChangeRefusesMismatchAndWrongOldPassword() {
		typeLogin(start(), "zmena", "heslo123");
		ActivityPassChange change = next(ActivityPassChange.class);
		changePassword(change, "heslo123", "noveHeslo", "jineHeslo");
		assertEquals(change.getString(R.string.passChangeMismatch), ShadowToast.getTextOfLatestToast());
		// The mismatch is caught before sending, so heslozmena is never called.
		assertEquals(0, calls("heslozmena"));
		changePassword(change, "spatne", "noveHeslo", "noveHeslo");
		// A wrong old password goes to the server, which refuses it, and the stored password stays
		// "heslo123".
		idleUntil("the refusal", () -> change.getString(R.string.passChangeError).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
		synchronized (server) {
			assertEquals("heslo123", server.stav.uzivatel("zmena").heslo);
		}
	}

	private static String message(int why) {
		return RuntimeEnvironment.getApplication().getString(R.string.loginError) + ": " + RuntimeEnvironment.getApplication().getString(why);
	}

	/** The login screen is still up: not finished, no progress dialog, no main screen started. */
	private static void stays(ActivityLogin login) {
		idleUntil("the progress to close", () -> login.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertFalse(login.isFinishing());
		assertFalse(started(ActivityTabHost.class));
	}

	/**
	 * Pulls start intents until one names this class, returning true there. Earlier intents are
	 * consumed, and false means the queue ran empty.
	 */
	private static boolean started(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return true;
			}
		}
		return false;
	}

	private static void changePassword(ActivityPassChange change, String old, String pw, String again) {
		((EditText) change.findViewById(R.id.passOldEdit)).setText(old);
		((EditText) change.findViewById(R.id.passNewEdit)).setText(pw);
		((EditText) change.findViewById(R.id.passRepeatEdit)).setText(again);
		change.findViewById(R.id.passChangeBtn).performClick();
	}

	private int calls(String method) {
		synchronized (server) {
			// Matches the request path case-insensitively, so calls("prihlasituzivatele") also
			// counts "/ws/PrihlasitUzivatele".
			return (int) server.requests.stream().filter(p -> p.equalsIgnoreCase("/ws/" + method)).count();
		}
	}

	private int sessions() {
		synchronized (server) {
			return server.stav.sessions.size();
		}
	}

	private static boolean hit(String type, String key, String value) {
		return Tracker.HITS.stream().anyMatch(h -> type.equals(h.get("type")) && value.equals(h.get(key)));
	}

	/** Logs in and closes the app with Back once the login's chain has ended, as its progress dialog makes a user wait. */
	private ActivityTabHost logInAndClose() {
		ActivityTabHost main = logIn();
		// Back is pressed only after the tabs exist and the "dialog" progress fragment is gone.
		idleUntil("the tabs", () -> main.tabhost != null && main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		settle();
		main.onBackPressed();
		return main;
	}
}
