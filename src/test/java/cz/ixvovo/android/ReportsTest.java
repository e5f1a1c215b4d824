package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import serverstub.Stav;

/** Tab "3": the reports list, its filter, search and detail, the read marks and the report pushes (J24, J33). */
public class ReportsTest extends AppHarness {

	private static final String ALL = "[Překročení rychlosti, Vjezd do zóny, Servisní interval, Nízký stav paliva, Vozidlo odemčeno]";

	private ActivityTabHost main;

	/** J24: the server's reports, newest first, with the filter shown in place of the vehicle bar. */
	@Test
	public void tabListsTheServersReportsNewestFirst() {
		reports();
		assertTrue(shown(main.findViewById(R.id.hlaseni_filter_container)));
		assertFalse(shown(main.findViewById(R.id.carSelectContainer)));
	}

	/** J24: picking a type in the filter leaves only that type's reports. */
	@Test
	public void filterByTypeLeavesOnlyThatType() {
		reports();
		filter(R.string.reportsTypeServisniIntervaly);
		until("the filtered list", () -> "[Servisní interval]".equals(titles().toString()));
	}

	/** J24: seeing the list marks the reports read on the server and clears the badge. */
	@Test
	public void openingTheTabMarksThemReadAndClearsTheBadge() {
		main = logIn();
		until("the badge", () -> main.tabhost != null && shown(badge()) && "2".equals(badge().getText().toString()));
		reports();
		until("the read marks", () -> unread() == 0);
		assertFalse(shown(badge()));
	}

	/** J33: a report push while another tab shows raises the badge and posts the notification. */
	@Test
	public void pushOnAnotherTabShowsTheBadgeCount() {
		main = logIn();
		until("the badge", () -> main.tabhost != null && "2".equals(badge().getText().toString()));
		push("Nová zpráva", "Text <b>zprávy</b>");
		until("the new count", () -> "3".equals(badge().getText().toString()));
		assertTrue(shown(badge()));
		assertEquals(0, main.tabhost.getCurrentTab());
		assertEquals("Text zprávy", notification("Nová zpráva").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** J33: a report push while the tab shows fetches the list again, which marks the new report read. */
	@Test
	public void pushOnTheTabReloadsTheList() {
		reports();
		until("the read marks", () -> unread() == 0);
		addReport("Opuštění zóny");
		push("Opuštění zóny", "Vozidlo opustilo zónu.");
		until("the new report", () -> list().getCount() == 6 && "Opuštění zóny".equals(titles().get(0)));
		until("its read mark", () -> unread() == 0);
		assertFalse(shown(badge()));
	}

	/** J33: tapping the notification opens the reports tab, in the running app and on a cold start. */
	@Test
	public void tappingTheNotificationOpensTheReportsTab() {
		main = logIn();
		until("the tabs", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 5);
		Intent tap = push("Nová zpráva", "Text");
		main.onNewIntent(tap);
		until("the reports tab", () -> main.tabhost.getCurrentTab() == 3 && main.getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports);
		main.onBackPressed();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		main = Robolectric.buildActivity(ActivityTabHost.class, tap).setup().get();
		until("the reports on a cold start", () -> main.tabhost != null && main.tabhost.getCurrentTab() == 3 && titles().size() == 5);
	}

	/** A device push after a report push leaves the report notification's tap opening the reports tab. */
	@Test
	public void laterDevicePushKeepsTheReportNotificationsTap() {
		main = logIn();
		until("the tabs", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 5);
		push("Nová zpráva", "Text");
		Map<String, String> device = new HashMap<>();
		device.put("typ", "0");
		device.put("json_data", "{\"devices\":\"[{\\\"id\\\":1,\\\"enabled\\\":1}]\",\"query_type\":0,\"status\":0,\"unit\":101}");
		deliver(device);
		main.onNewIntent(shadowOf(notification("Nová zpráva").contentIntent).getSavedIntent());
		until("the reports tab", () -> main.tabhost.getCurrentTab() == 3);
	}

	/** Search matches the title or the text, and within a chosen type only that type (the OR is bracketed). */
	@Test
	public void searchMatchesTitleOrTextWithinTheType() {
		reports();
		EditText search = (EditText) tab().findViewById(R.id.searchEditCar);
		search.setText("km");
		until("the text matches", () -> "[Překročení rychlosti, Servisní interval]".equals(titles().toString()));
		search.setText("ní");
		filter(R.string.reportsTypeAlerty);
		until("the alerts that match", () -> "[Překročení rychlosti, Vozidlo odemčeno]".equals(titles().toString()));
		tab().findViewById(R.id.searchCancel).performClick();
		until("all alerts", () -> "[Překročení rychlosti, Vjezd do zóny, Vozidlo odemčeno]".equals(titles().toString()));
	}

	/** A row opens its report with the vehicle, the user, the text without its tags and the position. */
	@Test
	public void rowOpensItsDetail() {
		reports();
		list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
		until("the detail", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Vjezd do zóny".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String text = d.getMessage().toString();
		assertTrue(text, text.endsWith("\nVehicle: Transit Van\nUser: Petr Svoboda\n\nVozidlo vjelo do zóny Sklad Chodov.\n\nPosition: 50.0313, 14.4917"));
	}

	/** A failed load closes the progress and shows the connection error. */
	@Test
	public void failedLoadShowsTheConnectionError() {
		main = logIn();
		until("the tabs", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 5);
		NetworkUtils.INSTANCE.url = "http://127.0.0.1:1/ws";
		main.tabhost.getTabWidget().getChildTabViewAt(3).performClick();
		until("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertEquals(main.getString(R.string.error_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Logged out from the tab's header, a report push is dropped: no count, no notification. */
	@Test
	public void pushAfterLogOutFromTheTabIsDropped() {
		reports();
		assertTrue(shown(main.findViewById(R.id.rightHeaderSmallBtn)));
		main.findViewById(R.id.rightHeaderSmallBtn).performClick();
		next(ActivityLogin.class);
		settle();
		long count = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav");
		deliver(report("Nová zpráva", "Text"));
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals(count, (long) SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav"));
	}

	/** J33 without the reports panel: a report push leaves the fourth tab, the costs, as it is. */
	@Test
	public void pushWithoutTheReportsPanelLeavesTheCostsTab() {
		synchronized (server) {
			server.stav.uzivatel("novak").panelHlaseni = false;
		}
		main = logIn();
		until("the tabs", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 4);
		push("Nová zpráva", "Text");
		until("the count", () -> main.unreadCount == 1);
		assertFalse(shown(badge()));
	}

	/**
	 * Logs in if needed, opens tab 3 by its indicator and waits for the server's reports in order,
	 * loaded anew by the tab: its progress closed, as a user must wait for.
	 */
	private void reports() {
		if (main == null) {
			main = logIn();
		}
		// the login's unread count arrives first, as it does before a user's tap
		until("the tabs and the count", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 5
				&& server.requests.contains("/ws/hlasenipocetneprectenychzprav") && SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") > 0);
		main.tabhost.getTabWidget().getChildTabViewAt(3).performClick();
		until("the reports", () -> ALL.equals(titles().toString()) && server.requests.contains("/ws/hlaseniaktualizovatprectene")
				&& main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		settle();
	}

	private View tab() {
		return main.getSupportFragmentManager().findFragmentByTag("3").getView();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.reportsList);
	}

	private void filter(int type) {
		Spinner spinner = (Spinner) ((ViewGroup) main.findViewById(R.id.hlaseni_filter_container)).getChildAt(0);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (main.getString(type).equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}

	/** The titles of the rows the list shows. */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; list() != null && i < list().getChildCount(); i++) {
			titles.add(((TextView) list().getChildAt(i).findViewById(R.id.reportTitle)).getText().toString());
		}
		return titles;
	}

	private TextView badge() {
		return (TextView) main.tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
	}

	private static Map<String, String> report(String nadpis, String popis) {
		Map<String, String> data = new HashMap<>();
		data.put("typ", "1");
		data.put("json_data", "{\"nadpis\":\"" + nadpis + "\",\"popis\":\"" + popis + "\"}");
		return data;
	}

	private static void deliver(Map<String, String> data) {
		Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** Delivers a typ 1 push as FCM does; returns the intent of the notification it posted. */
	private Intent push(String nadpis, String popis) {
		deliver(report(nadpis, popis));
		return shadowOf(notification(nadpis).contentIntent).getSavedIntent();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification notification(String title) {
		for (Notification n : notifications().getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	private void addReport(String nadpis) {
		Stav.Hlaseni h = new Stav.Hlaseni();
		h.nadpis = nadpis;
		h.popis = "";
		h.uzivatel = "Jan Novák";
		h.typ = 1;
		h.vozidlo = 101;
		h.datum = System.currentTimeMillis() / 1000 * 1000;
		synchronized (server) {
			server.stav.hlaseni.add(h);
		}
	}

	private long unread() {
		synchronized (server) {
			return server.stav.hlaseni.stream().filter(h -> !h.precteno && "novak".equals(server.stav.vozidlo(h.vozidlo).uzivatel)).count();
		}
	}

	/** Idles until the condition holds, laying the screen out so the list shows its rows. */
	private void until(String what, BooleanSupplier condition) {
		idleUntil(what, () -> {
			View root = main.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			return condition.getAsBoolean();
		});
	}
}
