package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VydajeMeta;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import serverstub.Stav;

/** The costs tab (the last one): the list by day, adding and editing a cost in ActivityCostDetail (J25, J26). */
@Config(qualifiers = "w360dp-h1600dp")
public class CostsTest extends AppHarness {

	private static final long DAY = 86400000L;
	private ActivityTabHost main;
	private ListView list;

	/** J25: the last 30 days' costs under one header a day; pulling the list down fetches them again. */
	@Test
	public void listGroupsTheCostsOfTheLast30DaysByDay() {
		costs();
		assertEquals(Arrays.asList(day(1), "Tankování 1575.45 CZK", day(2), "Mytí vozu 250.00 CZK", day(3), "Servis 3200.00 CZK"), rows());
		assertFalse(alerted(main.getString(R.string.error_connection)));
		synchronized (server) {
			server.stav.vydaj(1).datum -= 40 * DAY;
			server.stav.vydaj(2).datum = server.stav.vydaj(3).datum;
		}
		pull();
		idleUntil("the refreshed list", () -> rows().equals(Arrays.asList(day(3), "Servis 3200.00 CZK", "Mytí vozu 250.00 CZK")));
	}

	/** J26: "+" (after a row was opened) starts an empty cost with the server's defaults; saving adds it. */
	@Test
	public void plusOpensTheDefaultsAndSavingAddsTheCost() {
		costs();
		ActivityCostDetail d = open("Tankování");
		d.onBackPressed();
		back(d);
		main.findViewById(R.id.rightHeaderSmallBtn).performClick();
		ActivityCostDetail n = detail();
		assertEquals(0, n.getIntent().getLongExtra("vydajId", -1));
		assertEquals("Tankování", text(n, R.id.costDetailName));
		assertEquals("21.00", text(n, R.id.costDetailVatRate));
		assertEquals("0.00", text(n, R.id.costDetailTotal));
		assertEquals("CZK", ((Seznam) ((Spinner) n.findViewById(R.id.costDetailCurrency)).getSelectedItem()).ID);
		type(n, R.id.costDetailTotal, "1000");
		save(n);
		synchronized (server) {
			Stav.Vydaj x = server.stav.vydaje.get(server.stav.vydaje.size() - 1);
			assertEquals(6, x.id);
			assertEquals("Tankování 1000.0 CZK 21.0", x.nazev + " " + x.celkem + " " + x.mena + " " + x.sazbaDph);
			assertEquals(1575.45, server.stav.vydaj(1).celkem, 0);
		}
		back(n);
		idleUntil("the new row", () -> rows().size() == 8 && rows().get(1).equals("Tankování 1000.00 CZK"));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), rows().get(0));
	}

	/** J26: a tapped row opens its own cost; the changes reach the server and the list. */
	@Test
	public void editingACostChangesItOnTheServer() {
		costs();
		ActivityCostDetail d = open("Mytí vozu");
		assertEquals("Praha 2", text(d, R.id.costDetailPlace));
		type(d, R.id.costDetailPlace, "Brno");
		type(d, R.id.costDetailTotal, "300");
		save(d);
		synchronized (server) {
			assertEquals("Brno 300.0 Mytí vozu", server.stav.vydaj(2).misto + " " + server.stav.vydaj(2).celkem + " " + server.stav.vydaj(2).nazev);
		}
		back(d);
		idleUntil("the changed row", () -> rows().contains("Mytí vozu 300.00 CZK"));
	}

	/** J26: the server's Chyby are shown and the cost stays open and unchanged. */
	@Test
	public void refusedCostShowsTheServersError() {
		costs();
		ActivityCostDetail d = open("Mytí vozu");
		type(d, R.id.costDetailVatRate, "20");
		d.findViewById(R.id.rightHeaderBtn).performClick();
		idleUntil("the error", () -> alerted("Neplatná sazba DPH: 20.00"));
		assertFalse(d.isFinishing());
		synchronized (server) {
			assertEquals(21, server.stav.vydaj(2).sazbaDph, 0);
		}
	}

	/** J26: a locked cost (the row after three headers) is shown read-only and "done" sends nothing. */
	@Test
	public void lockedCostCannotBeChanged() {
		costs();
		ActivityCostDetail d = open("Servis");
		assertTrue(shown(d.findViewById(R.id.costDetailLocked)));
		assertFalse(d.findViewById(R.id.costDetailName).isEnabled());
		assertFalse(d.findViewById(R.id.costDetailTotal).isEnabled());
		d.findViewById(R.id.rightHeaderBtn).performClick();
		assertTrue(d.isFinishing());
		idleFor(300);
		synchronized (server) {
			assertFalse(server.requests.stream().anyMatch(p -> p.contains("zapisvydaj")));
		}
	}

	/** Headers are not clickable and every row's id (the vydajId sent on a tap) is its own cost's. */
	@Test
	public void headersAreDisabledAndEachRowCarriesItsCostsId() {
		costs();
		ListAdapter a = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			assertEquals(!(v instanceof TextView), a.isEnabled(i));
			if (a.isEnabled(i)) {
				Cursor c = VydajeMeta.getDetailLoader(main, a.getItemId(i)).loadInBackground();
				c.moveToFirst();
				assertEquals(text(v, R.id.costName), VydajeMeta.makeDetailVydaj(c).Nazev);
			}
		}
	}

	/** When the vehicle has no costs left, a refresh empties the list and shows the empty text. */
	@Test
	public void refreshWithNoCostsLeftShowsTheEmptyText() {
		costs();
		synchronized (server) {
			server.stav.vydaje.removeIf(x -> x.vozidlo == 101);
		}
		pull();
		idleUntil("the empty list", () -> !list.isShown() && shown(main.findViewById(android.R.id.empty)));
		assertEquals(main.getString(R.string.noCosts), text(main, android.R.id.empty));
	}

	/** A refresh that fails ends the pull, says so and keeps the rows. */
	@Test
	public void failedRefreshEndsThePull() {
		costs();
		NetworkUtils.INSTANCE.url = "http://127.0.0.1:1/ws";
		pull();
		idleUntil("the error", () -> alerted(main.getString(R.string.error_connection)));
		assertEquals(main.getString(R.string.pullToRefresh), ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(6, rows().size());
	}

	/** J25 offline: opening the tab without a connection shows the connection error. */
	@Test
	public void offlineShowsTheConnectionAlert() {
		main = logIn();
		for (NetworkInfo ni : connectivity().getAllNetworkInfo()) {
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		tab();
		idleUntil("the alert", () -> alerted(main.getString(R.string.error_connection)));
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Clicks the last tab's indicator in the TabWidget, as the user does. */
	private void tab() {
		idleUntil("the tabs", () -> main.tabhost != null && main.tabhost.getTabWidget().getTabCount() > 0);
		TabWidget w = main.tabhost.getTabWidget();
		w.getChildTabViewAt(w.getTabCount() - 1).performClick();
	}

	private void costs() {
		main = logIn();
		tab();
		idleUntil("the costs", () -> (list = (ListView) main.findViewById(android.R.id.list)) != null && rows().size() == 6);
	}

	private String day(int id) {
		synchronized (server) {
			return new SimpleDateFormat("dd.MM.yyyy").format(new Date(server.stav.vydaj(id).datum));
		}
	}

	/** The list as shown (the screen is tall enough for all): the day headers and "name amount currency" rows. */
	private List<String> rows() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<String> rows = new ArrayList<>();
		for (int i = list.getHeaderViewsCount() - list.getFirstVisiblePosition(); i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			rows.add(v instanceof TextView ? ((TextView) v).getText().toString()
					: text(v, R.id.costName) + " " + text(v, R.id.costMoney) + " " + text(v, R.id.costCurrency));
		}
		return rows;
	}

	/** Taps the row of that name, as AbsListView does: with the adapter's id for the position. */
	private ActivityCostDetail open(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			int at = list.getFirstVisiblePosition() + i;
			if (v.findViewById(R.id.costName) != null && name.equals(text(v, R.id.costName))) {
				list.performItemClick(v, at, list.getItemIdAtPosition(at));
				ActivityCostDetail d = detail();
				idleUntil("the cost", () -> name.equals(text(d, R.id.costDetailName)));
				return d;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The started ActivityCostDetail, its intent carried through a Parcel as between activities. */
	private static ActivityCostDetail detail() {
		Intent[] found = new Intent[1];
		idleUntil("the detail to start", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent().getClassName().equals(ActivityCostDetail.class.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		Parcel p = Parcel.obtain();
		found[0].writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		copy.setExtrasClassLoader(ActivityCostDetail.class.getClassLoader());
		return Robolectric.buildActivity(ActivityCostDetail.class, copy).setup().get();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static void save(ActivityCostDetail d) {
		d.findViewById(R.id.rightHeaderBtn).performClick();
		idleUntil("the save", d::isFinishing);
	}

	/** The closed detail's result reaches FragCosts, which fetches the list again. */
	private void back(Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
	}

	/** A finger pulls the list down from its top and lets go. */
	private void pull() {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 400, 0));
	}

	private static boolean alerted(String message) {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
