package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.LineChartGraph;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import serverstub.Stav;

/** Tab "2": the track list, its detail pages, edits, graphs and the track on the map (J19-J23). */
public class TracksTest extends AppHarness {

	private ActivityTabHost main;

	/** J19: the vehicle's tracks of the last 30 days, newest first; pulling the list down fetches them again. */
	@Test
	public void listShowsTheTracksOfTheLast30Days() {
		ListView list = tracks();
		assertEquals("[Nádražní, Praha 5 → Vinohradská, Praha 2 9.4 km, Vinohradská, Praha 2 → Kladno, náměstí Starosty Pavla 31.2 km, "
				+ "Vinohradská, Praha 2 → Černošice 18.7 km, Vinohradská, Praha 2 → Vinohradská, Praha 2 0.4 km]", rows(list).toString());
		synchronized (server) {
			server.stav.trasa(1001).mistoPrijezdu = "Brno";
		}
		drag(list, 20, 10, 20, 400);
		until("the refreshed list", () -> rows(list).get(0).contains("→ Brno"));
	}

	/** J20: a row opens its track's page; swiping shows the next track. */
	@Test
	public void rowOpensItsDetailAndSwipingShowsTheNext() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		List<String> shown = new ArrayList<>();
		for (int id : new int[] { R.id.trackDetailStart, R.id.trackDetailStartPlace, R.id.trackDetailEndPlace, R.id.trackDetailBusiness,
				R.id.trackDetailPrivateDistance, R.id.trackDetailDuration, R.id.trackDetailAvgSpeed, R.id.trackDetailMaxSpeed,
				R.id.trackDetailDriver, R.id.trackDetailPurpose, R.id.trackDetailNote, R.id.trackDetailOrders }) {
			shown.add(text(detail(d), id));
		}
		assertEquals("[" + new SimpleDateFormat("HH:mm dd.MM.yyyy").format(new Date(server.stav.trasa(1002).vyjezd))
				+ ", Vinohradská, Praha 2, Kladno, náměstí Starosty Pavla, 31.2 km, 0.0 km, 0:45 h, 42 km/h, 112 km/h, Jan Novák, "
				+ "Služební cesta, Předání dokumentace, Z-2024-017]", shown.toString());
		View pager = d.findViewById(R.id.view_pager);
		drag(pager, pager.getWidth() - 10, pager.getHeight() / 2, 10, pager.getHeight() / 2);
		until("the next track", () -> "Černošice".equals(text(detail(d), R.id.trackDetailEndPlace)));
		assertEquals(2, ((ViewPager) pager).getCurrentItem());
	}

	/** J21: driver and purpose picked from their lists, the note typed, saved, and the list fetched again. */
	@Test
	public void editedDriverPurposeAndNoteAreSavedAndListed() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		click(detail(d), R.id.trackDetailDriverRow);
		pick(d, "Petr Svoboda");
		click(detail(d), R.id.trackDetailPurposeRow);
		pick(d, "Servis");
		click(detail(d), R.id.trackDetailNoteRow);
		type(d, "Vráceno klientovi");
		click(detail(d), R.id.trackDetailPrivate);
		assertEquals("Petr Svoboda", text(detail(d), R.id.trackDetailDriver));
		d.findViewById(R.id.rightHeaderBtn).performClick();
		until("the save", d::isFinishing);
		synchronized (server) {
			Stav.Trasa t = server.stav.trasa(1002);
			assertEquals("[7b2e4c91-8a3f-4d56-b0e7-c19d2a6f3e84, Servis, Vráceno klientovi, true]",
					List.of(t.ridic, t.ucel, t.poznamka, t.soukroma).toString());
		}
		back(main, d);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		until("the private mark in the list", () -> icon(row(list, 1)) == R.drawable.soukromy);
		assertEquals("Petr Svoboda", text(detail(open(list, 1)), R.id.trackDetailDriver));
	}

	/** J21: with unsaved edits the graph button and Back ask first; OK there saves. */
	@Test
	public void leavingWithUnsavedEditsAsks() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		click(detail(d), R.id.trackDetailPrivate);
		d.getCurrentFragTrack().mButtonTrackGraph.performClick();
		until("the warning", () -> alert().equals(d.getString(R.string.trackEditDialogMsg)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(detail(d) instanceof FragTrackDetail);
		d.onBackPressed();
		until("the warning", () -> alert().equals(d.getString(R.string.trackEditDialogMsg)));
		assertFalse(d.isFinishing());
		assertFalse(server.requests.contains("/ws/zmenatrasy"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the save", d::isFinishing);
		synchronized (server) {
			assertTrue(server.stav.trasa(1002).soukroma);
		}
	}

	/** J22: the graphs hold the server's samples, each on the time axis; they keep the page from being swiped. */
	@Test
	public void graphGetsTheServersSamples() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		d.getCurrentFragTrack().mButtonTrackGraph.performClick();
		until("the graphs", () -> detail(d) instanceof FragTrackGraph && chart(d, R.id.graphRpm).getData() != null);
		View pager = d.findViewById(R.id.view_pager);
		drag(pager, pager.getWidth() - 10, pager.getHeight() / 2, 10, pager.getHeight() / 2);
		assertEquals("no swiping away from the graphs", 1, ((ViewPager) pager).getCurrentItem());
		assertEquals("[0.0, 54.0, 88.0, 112.0, 76.0, 0.0]", values(chart(d, R.id.graphSpeed)));
		assertEquals("[244.0, 260.0, 330.0, 372.0, 380.0, 381.0]", values(chart(d, R.id.graphAltitude)));
		assertEquals("[51.0, 50.0, 49.0, 48.0, 47.0]", values(chart(d, R.id.graphFuel)));
		assertEquals("[800.0, 2500.0, 2900.0, 3100.0, 2600.0, 900.0]", values(chart(d, R.id.graphRpm)));
		for (int id : new int[] { R.id.graphSpeed, R.id.graphAltitude, R.id.graphFuel, R.id.graphRpm }) {
			LineChartGraph c = chart(d, id);
			List<Entry> e = c.getData().getDataSets().get(0).getYVals();
			assertTrue(id + " last sample on the axis", e.get(e.size() - 1).getXIndex() < c.getData().getXVals().size());
		}
	}

	/** J23: the map (request 6 with "trackId") draws the track's line through its points, marks arrival and departure. */
	@Test
	public void mapDrawsTheTracksPoints() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		click(detail(d), R.id.trackDetailMap);
		ShadowActivity.IntentForResult asked = shadowOf(d).peekNextStartedActivityForResult();
		assertEquals(6, asked.requestCode);
		assertEquals(1002, asked.intent.getIntExtra("trackId", 0));
		GoogleCustomMap m = next(GoogleCustomMap.class);
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.customMap)).getMapAsync(g -> map[0] = g);
		until("the track on the map", () -> map[0] != null && map[0].getMarkers().size() == 2);
		TreeSet<String> line = new TreeSet<>(), points = new TreeSet<>();
		map[0].getPolygons().forEach(p -> p.getPoints().forEach(l -> line.add(l.toString())));
		List<String> ends = new ArrayList<>();
		for (double[] p : server.stav.trasa(1002).body) {
			points.add("lat/lng: (" + p[0] + "," + p[1] + ")");
		}
		map[0].getMarkers().forEach(k -> ends.add(k.getPosition().toString()));
		assertEquals(points, line);
		assertEquals("[lat/lng: (50.1473,14.103), lat/lng: (50.0755,14.4378)]", ends.toString());
	}

	/** J23's refusal: a track without points comes back with result 2 and the message; its graph says it is empty. */
	@Test
	public void trackWithoutPointsGivesTheMessage() {
		ActivityViewPagerTrackDetail d = open(tracks(), 3);
		click(detail(d), R.id.trackDetailMap);
		GoogleCustomMap m = next(GoogleCustomMap.class);
		until("the map to give up", m::isFinishing);
		back(d, m);
		assertEquals(d.getString(R.string.routeHasNotValidPoints), alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		d.getCurrentFragTrack().mButtonTrackGraph.performClick();
		until("the empty graph", () -> detail(d) instanceof FragTrackGraph && shown(detail(d).getView().findViewById(R.id.graphEmpty)));
		assertFalse(shown(detail(d).getView().findViewById(R.id.graphSpeed)));
	}

	/** J19's onUnitChanged: another unit picked in the unit list gets its own tracks in the list. */
	@Test
	public void anotherUnitShowsItsOwnTracks() {
		ListView list = tracks();
		main.findViewById(R.id.headerTouchArea).performClick();
		ActivityCarSelect select = next(ActivityCarSelect.class);
		ListView units = (ListView) select.findViewById(R.id.carList);
		until("the units", () -> units.getCount() > 1);
		for (int i = 0; i < units.getCount(); i++) {
			View unit = units.getAdapter().getView(i, null, units);
			if (unit.findViewById(R.id.carName) != null && text(unit, R.id.carName).contains("Transit Van")) {
				units.performItemClick(unit, i, 0);
			}
		}
		back(main, select);
		until("the unit's tracks", () -> rows(list).toString().equals("[Chodov, Praha 4 → Kolbenova, Praha 9 15.9 km, "
				+ "Kolbenova, Praha 9 → Chodov, Praha 4 16.3 km]"));
	}

	/** A fetch that fails closes the progress and the pull, says so and keeps the rows. */
	@Test
	public void failedFetchSaysSo() {
		ListView list = tracks();
		NetworkUtils.INSTANCE.url = "http://127.0.0.1:1/ws";
		drag(list, 20, 10, 20, 400);
		until("the error", () -> alert().equals(main.getString(R.string.error_connection)));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(main.getString(R.string.pullToRefresh), text(list.getChildAt(0), View.NO_ID));
		assertEquals(4, rows(list).size());
	}

	/** A save the server refuses (the track is still running) says so and keeps the screen and its edits. */
	@Test
	public void refusedSaveSaysSoAndStays() {
		ActivityViewPagerTrackDetail d = open(tracks(), 0);
		click(detail(d), R.id.trackDetailPrivate);
		d.findViewById(R.id.rightHeaderBtn).performClick();
		until("the refusal", () -> alert().equals(d.getString(R.string.trackSaveError)));
		assertFalse(d.isFinishing());
		assertTrue(((FragTrackDetail) detail(d)).isItemEdited());
		synchronized (server) {
			assertFalse(server.stav.trasa(1001).soukroma);
		}
	}

	/** The purpose list searches as one types, and its button lets a new purpose be typed instead. */
	@Test
	public void purposeListSearchesAndTakesANewPurpose() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		click(detail(d), R.id.trackDetailPurposeRow);
		ActivityEdit e = next(ActivityEdit.class);
		((EditText) e.findViewById(R.id.editText)).setText("erv");
		ListView l = (ListView) e.findViewById(R.id.editList);
		until("the search", () -> l.getAdapter().getCount() == 1 && l.getChildCount() == 1);
		assertEquals("Servis", ((TextView) l.getChildAt(0).findViewById(R.id.editItemText)).getText().toString());
		e.findViewById(R.id.editListBtn).performClick();
		back(d, e);
		type(d, "Školení");
		assertEquals("Školení", text(detail(d), R.id.trackDetailPurpose));
		assertTrue(((FragTrackDetail) detail(d)).isItemEdited());
	}

	/** J20: tracks gone by the time the pages load (a refresh emptied them): saving the state and Back still work. */
	@Test
	public void noTracksLeftStillSavesAndGoesBack() {
		ListView list = tracks();
		View row = row(list, 0);
		TrasyMeta.deleteAll(main.getContentResolver());
		list.performItemClick(row, 1, 0);
		ActivityViewPagerTrackDetail d = next(ActivityViewPagerTrackDetail.class);
		until("the empty load", () -> !d.isFirstLoad);
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(d, new Bundle());
		d.onBackPressed();
		assertTrue(d.isFinishing());
	}

	/** J21: the first track's unsaved edit and its graph tab outlive the screen's recreation (a rotation). */
	@Test
	public void firstTracksEditAndTabOutliveARotation() {
		ActivityViewPagerTrackDetail d = open(tracks(), 0);
		click(detail(d), R.id.trackDetailPrivate);
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(d, state);
		ActivityViewPagerTrackDetail r = Robolectric.buildActivity(ActivityViewPagerTrackDetail.class, d.getIntent()).setup(state).get();
		until("the edit back", () -> detail(r) instanceof FragTrackDetail && ((FragTrackDetail) detail(r)).isItemEdited());
		r.getCurrentFragTrack().replaceFragments();
		state.clear();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(r, state);
		ActivityViewPagerTrackDetail g = Robolectric.buildActivity(ActivityViewPagerTrackDetail.class, d.getIntent()).setup(state).get();
		until("the graph tab back", () -> detail(g) instanceof FragTrackGraph);
	}

	/** J22's graph given no samples at all: an empty line under one label, the average 0. */
	@Test
	public void graphOfNoSamplesHasOneLabel() {
		LineChartGraph c = new LineChartGraph(RuntimeEnvironment.getApplication());
		TextView low = new TextView(RuntimeEnvironment.getApplication());
		c.setOwnData(null, LineChartGraph.TypeGraph.OTACKY, new ArrayList<>(), new TextView(RuntimeEnvironment.getApplication()), low, "#C62828", "#EF5350");
		assertEquals(1, c.getData().getXVals().size());
		assertEquals("0", low.getText().toString());
	}

	private ListView tracks() {
		main = logIn();
		until("the tabs", () -> main.tabhost != null);
		// Robolectric's TabHost keeps no tab views to click; the tab's click does this.
		main.tabhost.setCurrentTab(2);
		until("the tracks", () -> main.findViewById(android.R.id.list) != null && rows((ListView) main.findViewById(android.R.id.list)).size() == 4);
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** The rows' places and distances as the list draws them (its first item is the pull header). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < list.getCount(); i++) {
			String s = text(row(list, i - 1), R.id.trackItemText);
			rows.add(text(row(list, i - 1), R.id.trackItemPlaces) + s.substring(s.lastIndexOf(' ', s.length() - 4)));
		}
		return rows;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}

	private ActivityViewPagerTrackDetail open(ListView list, int row) {
		list.performItemClick(row(list, row), row + 1, 0);
		ActivityViewPagerTrackDetail d = next(ActivityViewPagerTrackDetail.class);
		until("the detail", () -> detail(d) instanceof FragTrackDetail && text(detail(d), R.id.trackDetailDriver).length() > 0);
		return d;
	}

	private static Fragment detail(ActivityViewPagerTrackDetail d) {
		ViewPager pager = (ViewPager) d.findViewById(R.id.view_pager);
		return pager.getAdapter() == null || d.getCurrentFragTrack() == null ? null : d.getCurrentFragTrackDetail();
	}

	/** Picks the item from ActivityEdit's list and hands the result to the host. */
	private static void pick(Activity host, String item) {
		ActivityEdit e = next(ActivityEdit.class);
		ListView l = (ListView) e.findViewById(R.id.editList);
		until("the list", () -> l.getChildCount() > 0);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (item.equals(text(l.getChildAt(i), R.id.editItemText))) {
				l.performItemClick(l.getChildAt(i), i, 0);
			}
		}
		back(host, e);
	}

	/** Types the text into ActivityEdit, presses done and hands the result to the host. */
	private static void type(Activity host, String value) {
		ActivityEdit e = next(ActivityEdit.class);
		((EditText) e.findViewById(R.id.editText)).setText(value);
		e.findViewById(R.id.rightHeaderBtn).performClick();
		back(host, e);
	}

	/** The finished activity's result reaches the host's onActivityResult. */
	private static void back(Activity host, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The message of the alert dialog showing, or "". */
	private static String alert() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a == null || !a.isShowing() ? "" : shadowOf(a).getMessage().toString();
	}

	private static LineChartGraph chart(ActivityViewPagerTrackDetail d, int graph) {
		return (LineChartGraph) detail(d).getView().findViewById(graph).findViewById(R.id.graphChart);
	}

	private static String values(LineChartGraph chart) {
		return chart.getData().getDataSets().get(0).getYVals().stream().map(Entry::getVal).collect(Collectors.toList()).toString();
	}

	private static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		idle();
	}

	private static String text(Object in, int id) {
		View v = in instanceof Fragment ? ((Fragment) in).getView() : (View) in;
		return v == null ? "" : ((TextView) (id == View.NO_ID ? v : v.findViewById(id))).getText().toString();
	}

	private static int icon(View row) {
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.trackItemState)).getDrawable()).getCreatedFromResId();
	}

	/** A finger drawn across the view in ten steps of 10 ms. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits letting the app's clock run too (the pager's adapter comes 500 ms after its load). */
	private static void until(String what, BooleanSupplier condition) {
		idleUntil(what, () -> {
			idle();
			return condition.getAsBoolean();
		});
	}

	/** J23's map given a track without points: no bounds and no points. */
	@Test
	public void emptyTrackHasNoBoundsNorPoints() {
		Trasa t = new Trasa();
		t.cPolohy = new MatrixCursor(new String[] {"sirka", "delka", "rychlost"});
		assertNull(MapUtils.getLatLongBounds(RuntimeEnvironment.getApplication(), t, null, false, false));
		assertTrue(MapUtils.getTrackData(RuntimeEnvironment.getApplication(), t).isEmpty());
	}

	/** J23 left (paused) while the track's rows load: back on it, the track is drawn. */
	@Test
	public void mapPausedWhileLoadingDrawsTheTrackOnResume() {
		ActivityViewPagerTrackDetail d = open(tracks(), 1);
		click(detail(d), R.id.trackDetailMap);
		GoogleCustomMap m = next(GoogleCustomMap.class);
		for (long end = System.currentTimeMillis() + 20000; m.getSupportLoaderManager().getLoader(0) == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(m);
		i.callActivityOnResume(m);
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.customMap)).getMapAsync(g -> map[0] = g);
		until("the track on the map", () -> map[0] != null && map[0].getMarkers().size() == 2);
	}

	/** An update of a driver list row changes that row and counts it, adding none. */
	@Test
	public void listRowUpdateChangesTheMatchedRow() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues row = new ContentValues();
		row.put("id", "7");
		row.put(SeznamMeta.SEZNAM_NAZEV, "Jan Novák");
		row.put("typPolozky", SeznamMeta.TypSeznamu.ridic.ordinal());
		cr.insert(SeznamMeta.CONTENT_URI, row);
		row.put(SeznamMeta.SEZNAM_NAZEV, "Petr Dvořák");
		assertEquals(1, cr.update(SeznamMeta.CONTENT_URI, row, "id=?", new String[] {"7"}));
		assertEquals(1, SeznamMeta.getSeznamOf(cr, SeznamMeta.TypSeznamu.ridic).length);
		assertEquals("Petr Dvořák", SeznamMeta.getSeznam(cr, SeznamMeta.TypSeznamu.ridic, "7").Hodnota);
	}
}
