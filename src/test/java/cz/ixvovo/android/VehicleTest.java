package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.view.SectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VehicleTest extends AppHarness {

	private static final String TOKEN = "t6-token";
	private ActivityTabHost main;

	@Before
	public void logInWithToken() throws Exception {
		Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken(TOKEN);
		main = logIn();
		idleUntil("the dashboard", () -> devices().getChildCount() > 0 && !main.dashboardLoading);
	}

	/** J11: the seeded vehicle 101's values and its two devices, state not yet known. */
	@Test
	public void dashboardShowsTheSelectedVehicle() {
		assertEquals("Active", text(R.id.dashState));
		assertEquals("125431 km", text(R.id.dashOdometer));
		assertEquals("43 l", text(R.id.dashFuel));
		assertEquals("42 l", text(R.id.dashFuelLastTrack));
		assertEquals("Škoda", text(R.id.dashMake));
		assertEquals("Car", text(R.id.dashKind));
		assertEquals("Obchod", text(R.id.dashDepartment));
		assertEquals("Jan Novák", text(R.id.dashDriver));
		assertEquals("Business", text(R.id.dashTariff));
		assertFalse(view(R.id.dashEngineHoursTile).isShown());
		assertEquals(2, devices().getChildCount());
		assertEquals("Nezávislé topení", rowText(0, R.id.externalDeviceName));
		assertEquals("Unknown", rowText(0, R.id.externalDeviceState));
	}

	/** J12: an odometer alignment within the limit is stored and shown. */
	@Test
	public void aligningTheOdometerChangesItOnTheServerAndOnScreen() {
		align(R.id.dashOdometerTile, "125600");
		idleUntil("the new odometer", () -> "125600 km".equals(text(R.id.dashOdometer)));
		synchronized (server) {
			assertEquals(125600, server.stav.vozidlo(101).tachometr, 0);
		}
	}

	/** J12: past the limit (500 km, 60 l) the server refuses with Status 25 and the app says so. */
	@Test
	public void alignmentPastTheLimitIsRefused() {
		align(R.id.dashOdometerTile, "127000");
		idleUntil("the refusal", () -> main.getString(R.string.dashAlignLimit).equals(alert()));
		align(R.id.dashFuelTile, "200");
		idleUntil("the refusal", () -> main.getString(R.string.dashAlignLimit).equals(alert()));
		assertEquals("125431 km", text(R.id.dashOdometer));
		assertFalse(main.dashboardLoading);
		synchronized (server) {
			assertEquals(125430.5, server.stav.vozidlo(101).tachometr, 0);
			assertEquals(42.5, server.stav.vozidlo(101).nadrz, 0);
		}
	}

	/** J13, J34: On in FragExternalOutput reaches the server; its push, delivered as FCM does, shows the row on. */
	@Test
	public void switchingADeviceOnArrivesByPush() {
		press(0, R.id.externalBtnOn);
		deliver(push());
		idleUntil("the row on", () -> "On".equals(rowText(0, R.id.externalDeviceState)));
		assertEquals("Unknown", rowText(1, R.id.externalDeviceState));
		synchronized (server) {
			assertTrue(server.stav.vozidlo(101).zarizeni.get(0).zapnuto);
		}
	}

	/** J13: on vehicle 103 the GPRS is down; tapping the failure push offers the retry, which goes without GPRS. */
	@Test
	public void gprsFailureOffersTheRetryWithoutGprs() {
		pick("Stralis");
		idleUntil("103's dashboard", () -> "Iveco".equals(text(R.id.dashMake)) && !main.dashboardLoading);
		press(0, R.id.externalBtnOff);
		tap(deliver(push()));
		retry();
		Map<String, String> push = push();
		synchronized (server) {
			assertFalse(server.stav.vozidlo(103).zarizeni.get(0).zapnuto);
		}
		deliver(push);
		idleUntil("the row off", () -> "Off".equals(rowText(0, R.id.externalDeviceState)));
	}

	/** J34: tapping a device notification selects its vehicle, opens tab 0 and shows the new state. */
	@Test
	public void tappingTheDeviceNotificationSelectsThatVehicle() {
		press(0, R.id.externalBtnOn);
		Map<String, String> push = push();
		pick("Transit");
		idleUntil("102's dashboard", () -> "Ford".equals(text(R.id.dashMake)) && !main.dashboardLoading);
		main.tabhost.getTabWidget().getChildTabViewAt(2).performClick();
		tap(deliver(push));
		idleUntil("tab 0 of 101", () -> main.tabhost.getCurrentTab() == 0 && main.vozidlo.ID == 101
				&& "Octavia Combi".equals(((TextView) main.findViewById(R.id.carselectUnitName)).getText().toString()));
		idleUntil("the row on", () -> "On".equals(rowText(0, R.id.externalDeviceState)));
	}

	/** Refresh (Aktualizace) without GPRS: the failure's retry asks for the states again, not a switch. */
	@Test
	public void refreshRetryAsksForTheStatesAndShowsThem() {
		pick("Stralis");
		idleUntil("103's dashboard", () -> "Iveco".equals(text(R.id.dashMake)) && !main.dashboardLoading);
		assertEquals(1, devices().getChildCount());
		press(0, R.id.externalDialogRefresh);
		tap(deliver(push()));
		retry();
		assertEquals(0, calls("nastavexternizarizeni"));
		deliver(push());
		idleUntil("the row on", () -> "On".equals(rowText(0, R.id.externalDeviceState)));
	}

	/** A push for a vehicle other than the shown one is kept for its own vehicle and shows when that one is back. */
	@Test
	public void pushForAnotherVehicleIsKeptForIt() {
		press(0, R.id.externalBtnOff);
		Map<String, String> push = push();
		pick("Stralis");
		idleUntil("103's dashboard", () -> "Iveco".equals(text(R.id.dashMake)) && !main.dashboardLoading);
		deliver(push);
		idleFor(100);
		assertEquals("Unknown", rowText(0, R.id.externalDeviceState));
		pick("Octavia");
		idleUntil("101's dashboard", () -> calls("vratexternizarizeni") == 3 && !main.dashboardLoading);
		assertEquals("Off", rowText(0, R.id.externalDeviceState));
	}

	/** A push with another failure carries no unit: an error notification, nothing applied, its tap does nothing. */
	@Test
	public void failedPushAppliesNothing() {
		press(0, R.id.externalBtnOn);
		Map<String, String> push = push();
		push.put("json_data", push.get("json_data").replace("\"status\":0", "\"status\":2"));
		tap(deliver(push));
		idleFor(100);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(main.getString(R.string.notificationTitleError), shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		assertEquals("Unknown", rowText(0, R.id.externalDeviceState));
		assertEquals(1, calls("nastavexternizarizeni"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("externalGPRSDialog"));
	}

	private ViewGroup devices() {
		return (ViewGroup) view(R.id.dashDevices);
	}

	private View view(int id) {
		android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("0");
		return f == null || f.getView() == null ? new android.widget.LinearLayout(main) : f.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String rowText(int row, int id) {
		return ((TextView) devices().getChildAt(row).findViewById(id)).getText().toString();
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
	}

	/** Taps the tile, types the value into the dialog and confirms. */
	private void align(int tile, String value) {
		view(tile).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the device row's FragExternalOutput and presses one of its buttons. */
	private void press(int row, int button) {
		devices().getChildAt(row).performClick();
		idleUntil("the device dialog", () -> main.getSupportFragmentManager().findFragmentByTag("externalOutput") != null);
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("externalOutput")).getDialog().findViewById(button).performClick();
	}

	/** The one push the server queued for the login's token. */
	private Map<String, String> push() {
		List<Map<String, String>> got = new ArrayList<>();
		idleUntil("the push", () -> {
			List<Map<String, String>> l = server.takePushes(TOKEN);
			if (l != null) {
				got.addAll(l);
			}
			return !got.isEmpty();
		});
		assertEquals(1, got.size());
		return got.get(0);
	}

	/** Delivers the push as FCM does; returns the intent of the notification it posted. */
	private Intent deliver(Map<String, String> data) {
		Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
	}

	private void tap(Intent intent) {
		main.onNewIntent(intent);
	}

	/** Confirms FragExternalDialog's retry. */
	private void retry() {
		idleUntil("the retry dialog", () -> main.getSupportFragmentManager().findFragmentByTag("externalGPRSDialog") != null);
		AlertDialog d = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("externalGPRSDialog")).getDialog();
		assertEquals(main.getString(R.string.externalDialogTitleGPRS), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks the vehicle whose name starts so in ActivityCarSelect, opened from the header. */
	private void pick(String name) {
		main.findViewById(R.id.headerTouchArea).performClick();
		ActivityCarSelect select = next(ActivityCarSelect.class);
		ListView list = (ListView) select.findViewById(R.id.carList);
		int[] at = {-1};
		idleUntil(name + " in the list", () -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object o = list.getAdapter().getItem(i);
				if (o instanceof Cursor && ((Cursor) o).getString(((Cursor) o).getColumnIndex("nazev")).startsWith(name)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		list.performItemClick(null, at[0], list.getAdapter().getItemId(at[0]));
		assertTrue(select.isFinishing());
		main.onActivityResult(1, shadowOf(select).getResultCode(), null);
	}

	private int calls(String method) {
		synchronized (server) {
			return (int) server.requests.stream().filter(p -> p.equalsIgnoreCase("/ws/" + method)).count();
		}
	}

	/** Vehicles equal by ID hash alike, so a set keeps one of them. */
	@Test
	public void sameVehicleCountsOnceInASet() {
		Vozidlo a = new Vozidlo(), b = new Vozidlo();
		a.ID = b.ID = 101;
		assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
	}

	/** The index strip maps a touch below the top padding to the slot drawn there; before drawing it is no strip. */
	@Test
	public void indexStripJumpsToTheTouchedSection() {
		SectionListView list = new SectionListView(main, null);
		int[] asked = {-1};
		class Indexed extends ArrayAdapter<String> implements SectionIndexer {
			Indexed() { super(main, android.R.layout.simple_list_item_1, Collections.nCopies(20, "V")); }
			public Object[] getSections() { return null; }
			public int getPositionForSection(int s) { asked[0] = s; return s; }
			public int getSectionForPosition(int p) { return p; }
		}
		list.setAdapter(new Indexed());
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(-1, asked[0]);
		list.setSections(new String[] {"A", "B", "C", "D"});
		list.setPadding(0, 100, 0, 100);
		list.layout(0, 0, 200, 500);
		list.draw(new Canvas(Bitmap.createBitmap(200, 500, Bitmap.Config.ARGB_8888)));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 195, 260, 0));
		assertEquals(2, asked[0]);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 195, 260, 0));
		assertEquals(2, asked[0]);
	}
}
