/*
 * Checks the main screen against the server's state after novak logs in. Expected values are read
 * from server.stav under its monitor. The header, tab widget and ActivityCarSelect are driven by
 * clicks. Views are judged by their text or by the drawable resource they were created from. Each
 * test sets main, directly or through openMap or settled, before any view helper reads through it.
 * deliver() hands ActivityCarSelect's result back to the main screen by hand.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen after login: tabs and badge, the vehicle header, picking vehicles, the lock alert. */
public class MainScreenTest extends AppHarness {

	/**
	 * Set by each test before use; every view helper dereferences it.
	 */
	private ActivityTabHost main;

	/** J6: novak's PanelHlaseni is on, so five tabs with the reports tab 3 and the server's unread count on it. */
	@Test
	public void tabsAndBadgeMatchTheServer() {
		main = logIn();
		long unread;
		synchronized (server) {
			// Counts the server's unread reports whose vehicle belongs to novak; this is the
			// number the badge must show.
			unread = server.stav.hlaseni.stream().filter(h -> !h.precteno && "novak".equals(server.stav.vozidlo(h.vozidlo).uzivatel)).count();
		}
		idleUntil("the badge", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() == 5 && badge().isShown()
				&& main.getSupportFragmentManager().findFragmentByTag("0") instanceof FragVehicle);
		assertEquals(String.valueOf(unread), badge().getText().toString());
		// A nonzero count keeps the badge check from matching an empty or zero badge.
		assertTrue(unread > 0);
		main.tabhost.getTabWidget().getChildTabViewAt(3).performClick();
		idleUntil("the reports tab", () -> main.getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports);
		main.tabhost.getTabWidget().getChildTabViewAt(4).performClick();
		idleUntil("the costs tab", () -> main.getSupportFragmentManager().findFragmentByTag("4") instanceof FragCosts);
	}

	/** J8: the default vehicle 102 in the header; its IkonaID 7 brings the server's icon into the header image. */
	@Test
	public void headerShowsTheSelectedVehicle() {
		synchronized (server) {
			// The default vehicle is changed before logIn so that the login picks 102.
			server.stav.uzivatel("novak").vychoziVozidlo = 102;
		}
		main = logIn();
		idleUntil("the header", () -> "Transit Van".equals(text(R.id.carselectUnitName)) && VozidloMeta.getVybraneVozidlo().IkonaData != null);
		assertEquals("2AC 6789", text(R.id.carselectUnitSPZ));
		assertEquals(R.drawable.big_state_active, res(R.id.carselectUnitState));
		assertFalse(shown(main.findViewById(R.id.carselectLockBtn)));
		// Equal byte lengths show the vehicle's stored icon is the server's whole icon "7".
		assertEquals(server.stav.ikony.get("7").length, VozidloMeta.getVybraneVozidlo().IkonaData.length);
		assertTrue(calls("aktualnipozice") > 0);
		// Layer 3 of the header image starts as layer7. Once the server's icon replaces it, its
		// source resource differs.
		idleUntil("the server's icon", () -> shadowOf(icon().getDrawable(3)).getCreatedFromResId() != R.drawable.layer7);
	}

	/** J9: another vehicle picked in ActivityCarSelect's list changes the header and the dashboard tab. */
	@Test
	public void pickingAnotherVehicleChangesTheHeaderAndTheTab() {
		main = logIn();
		idleUntil("the dashboard", () -> "Škoda".equals(text(R.id.dashMake)));
		ActivityCarSelect select = openSelect();
		// From the dashboard tab the list is single-pick, so one tap finishes it.
		assertFalse(select.getIntent().getBooleanExtra("hasMultiple", true));
		tap(select, 103);
		assertTrue(select.isFinishing());
		deliver(select);
		assertEquals("Stralis", text(R.id.carselectUnitName));
		assertEquals("3AD 1122", text(R.id.carselectUnitSPZ));
		assertEquals(R.drawable.big_state_offline, res(R.id.carselectUnitState));
		idleUntil("103's dashboard", () -> "Iveco".equals(text(R.id.dashMake)));
		assertEquals(103, VozidloMeta.getVybraneVozidlo().ID);
	}

	/** J9 with several: on the map tab the list marks vehicles, "done" gives ViceVozidel and all are drawn. */
	@Test
	public void severalPickedOnTheMapGiveViceVozidel() {
		openMap();
		ActivityCarSelect select = openSelect();
		// From the map tab the list allows several, so taps only mark rows and the activity stays
		// open until "done".
		assertTrue(select.getIntent().getBooleanExtra("hasMultiple", false));
		tap(select, 102);
		tap(select, 103);
		assertFalse(select.isFinishing());
		select.findViewById(R.id.rightHeaderBtn).performClick();
		// The result code carries the ordinal of the chosen ZobrazeniMapy mode.
		assertEquals(ZobrazeniMapy.ViceVozidel.ordinal(), shadowOf(select).getResultCode());
		assertTrue(ActivityCarSelect.hasSelected);
		deliver(select);
		assertEquals(ZobrazeniMapy.ViceVozidel, main.getMapMode());
		idleUntil("three vehicles", () -> markers().contains("50.0755,14.4378") && markers().contains("50.1103,14.5031") && markers().contains("49.9917,14.6522"));
		assertTrue(calls("aktualnipozicevicevozidel") > 0);
	}

	/** J10: the lock button locks then unlocks 101's alert on the server, the button's icon following. */
	@Test
	public void lockThenUnlockRoundTripsThroughTheServer() {
		settled();
		// The first pass locks and the second unlocks. Each waits for the matching icon and for
		// the progress dialog to close before checking the server's zamek.
		for (boolean zamek : new boolean[] {true, false}) {
			main.findViewById(R.id.carselectLockBtn).performClick();
			int icon = zamek ? R.drawable.header_carselect_locked : R.drawable.header_carselect_unlocked;
			idleUntil("the new icon", () -> res(R.id.carselectLockBtn) == icon && progress() == null);
			synchronized (server) {
				assertEquals(zamek, server.stav.vozidlo(101).zamek);
			}
		}
	}

	/** J10's error path: a network error closes the progress dialog and shows the connection error. */
	@Test
	public void networkErrorClosesTheProgressAndShowsTheError() {
		settled();
		// Port 1 on the loopback address, where the connection is expected to fail.
		NetworkUtils.INSTANCE.url = "http://127.0.0.1:1/ws";
		main.findViewById(R.id.carselectLockBtn).performClick();
		idleUntil("the error", () -> main.getString(R.string.error_connection).equals(alert()));
		idleUntil("the progress to close", () -> progress() == null);
	}

	/** J8's refresh: a lock set elsewhere shows in the header within 60 s while the screen is up. */
	@Test
	public void lockStateIsRefreshedEveryMinute() {
		settled();
		synchronized (server) {
			server.stav.vozidlo(101).zamek = true;
		}
		// 61 s passes the one-minute refresh, so the poll must have run once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		idleUntil("the locked button", () -> res(R.id.carselectLockBtn) == R.drawable.header_carselect_locked);
	}

	/** Multi mode: Back restores the marks it changed (VozidloMeta.performRollback); "done" with one marked picks that one. */
	@Test
	public void multiModeBackRestoresAndDoneWithOnePicksIt() {
		openMap();
		SparseBooleanArray before = VozidloMeta.getIdsSelection(main.getContentResolver());
		ActivityCarSelect select = openSelect();
		tap(select, 101);
		tap(select, 102);
		assertFalse(VozidloMeta.getIdsSelection(main.getContentResolver()).toString().equals(before.toString()));
		select.onBackPressed();
		// Back gives result code 0 and must leave the marks as they were before the list opened.
		assertEquals(0, shadowOf(select).getResultCode());
		assertEquals(before.toString(), VozidloMeta.getIdsSelection(main.getContentResolver()).toString());
		select = openSelect();
		tap(select, 101);
		// Tapping a row toggles its mark, and afterwards only 103 is marked, so "done" yields
		// Poloha and 103 becomes the header's vehicle.
		tap(select, 103);
		select.findViewById(R.id.rightHeaderBtn).performClick();
		assertEquals(ZobrazeniMapy.Poloha.ordinal(), shadowOf(select).getResultCode());
		assertFalse(ActivityCarSelect.hasSelected);
		deliver(select);
		assertEquals("Stralis", text(R.id.carselectUnitName));
		idleUntil("103 alone on the map", () -> markers().contains("49.9917,14.6522") && !markers().contains("50.0755,14.4378"));
	}

	// ------------------------------------------------------------------------------------ helpers

	private void openMap() {
		main = logIn();
		// Clicks tab 1 on every poll until the map fragment sits under tag "1" and at least one
		// marker is drawn.
		idleUntil("the map tab", () -> {
			if (main.tabhost != null && !(fragment() instanceof GoogleMapsFragment)) {
				main.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
			}
			return fragment() instanceof GoogleMapsFragment && markers().contains(",");
		});
	}

	/** Logs in and waits until 101's dashboard has loaded and its unlocked lock button shows. */
	private void settled() {
		main = logIn();
		// Settled means the dashboard has device rows and is not loading, there is no progress
		// dialog, and the lock button shows unlocked.
		idleUntil("the screen to settle", () -> main.findViewById(R.id.dashDevices) != null
				&& ((ViewGroup) main.findViewById(R.id.dashDevices)).getChildCount() > 0 && !main.dashboardLoading
				&& progress() == null && shown(main.findViewById(R.id.carselectLockBtn)) && res(R.id.carselectLockBtn) == R.drawable.header_carselect_unlocked);
	}

	private Fragment fragment() {
		return main.getSupportFragmentManager().findFragmentByTag("1");
	}

	private ActivityCarSelect openSelect() {
		main.findViewById(R.id.headerTouchArea).performClick();
		return next(ActivityCarSelect.class);
	}

	/** Taps the list row of the vehicle with this server ID. */
	private static void tap(ActivityCarSelect select, int id) {
		ListView list = (ListView) select.findViewById(R.id.carList);
		// A one-element array, since the lambda cannot assign a local; -1 until the row is found.
		int[] at = {-1};
		idleUntil(id + " in the list", () -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object o = list.getAdapter().getItem(i);
				// Each adapter item is a Cursor at its row, and its VOZIDLO_ID column is compared
				// with the server ID.
				if (o instanceof Cursor && ((Cursor) o).getInt(((Cursor) o).getColumnIndex(VozidloMeta.VOZIDLO_ID)) == id) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		// A null view still fires the list's item-click listener with the position and row id.
		list.performItemClick(null, at[0], list.getAdapter().getItemId(at[0]));
	}

	/** Hands ActivityCarSelect's result back to the main screen, as Android does for startActivityForResult. */
	private void deliver(ActivityCarSelect select) {
		shadowOf(main).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
	}

	private String text(int id) {
		View v = main.findViewById(id);
		// Returns null when the view is absent, so polling conditions can run before the header
		// exists.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private int res(int id) {
		// Gives the resource ID the ImageView's drawable was created from, so icons compare as
		// R.drawable constants.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private LayerDrawable icon() {
		return (LayerDrawable) ((ImageView) main.findViewById(R.id.icon_car)).getDrawable();
	}

	private TextView badge() {
		return (TextView) main.tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
	}

	private Fragment progress() {
		return main.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string when no alert is showing keeps equals checks false.
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
	}

	private String markers() {
		if (fragment() == null || fragment().getView() == null) {
			return "";
		}
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(x -> m[0] = x);
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder();
		for (Marker x : m[0].getMarkers()) {
			// Builds "lat,lon;" per marker, e.g. "50.0755,14.4378;" for vehicle 101.
			s.append(x.getPosition().latitude).append(',').append(x.getPosition().longitude).append(';');
		}
		return s.toString();
	}

	private int calls(String method) {
		synchronized (server) {
			return (int) server.requests.stream().filter(p -> p.equalsIgnoreCase("/ws/" + method)).count();
		}
	}
}
