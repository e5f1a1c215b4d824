/*
 * Robolectric tests that drive the traffic screens of ActivityTabHost against the stub server from
 * AppHarness. Each test first calls openTraffic, which can seed a last known GPS location, logs
 * in, switches to tab 1 and presses the map's traffic toggle, so that FragTraffic fills
 * trafficSubContent. The helpers then read back what the screens did. map(), sub() and
 * trafficOpen() look up fragments by tag or container, googleMap and colours read the drawn
 * polylines, names, row, tap and search work the list rows, and asked counts the requests the
 * shared server recorded. tickUntil moves the main looper's clock forward so that delayed steps
 * come due while a test waits.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import serverstub.Stav;

public class TrafficTest extends AppHarness {

	/**
	 * The road the tests expect as the only row of the sections list when no extra roads are
	 * seeded.
	 */
	private static final String D1 = "D1 Praha - Brno";
	/**
	 * Set by openTraffic. Every helper that reads fragments or views goes through it, so
	 * openTraffic must run first in each test.
	 */
	private ActivityTabHost main;

	/**
	 * Logs in with the keep-login switch off (so tab 1 is the OpenLayers map), opens the map and turns traffic
	 * on; the fix, if any, is where sections 11 and 12 of the D1 meet.
	 */
	private void openTraffic(boolean fix) {
		// With no seeded location the app has no position, which the no-location test relies on to
		// get its GPS error toasts.
		if (fix) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(50.033);
			l.setLongitude(14.502);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		}
		ActivityLogin login = start();
		login.findViewById(R.id.loginStaySwitcher).performClick();
		typeLogin(login, "novak", "heslo123");
		// The tab host is filled after the activity starts, so the test waits for tabhost before
		// switching tabs.
		main = next(ActivityTabHost.class);
		idleUntil("the tabs", () -> main.tabhost != null);
		main.tabhost.setCurrentTab(1);
		// Tab fragments are tagged by their index, so map() finds tab 1 under "1". The wait also
		// needs the fragment's view, because the traffic toggle lives in it.
		idleUntil("the OpenLayers map", () -> map() instanceof OpenLayersMapFragment && map().getView() != null);
		map().getView().findViewById(R.id.mapTrafficSettings).performClick();
		// sub() stays null until the traffic screen has put its first child into
		// trafficSubContent.
		idleUntil("the traffic screen", () -> sub() != null);
	}

	private Fragment map() {
		return main.getSupportFragmentManager().findFragmentByTag("1");
	}

	private Fragment sub() {
		return main.getSupportFragmentManager().findFragmentById(R.id.trafficSubContent);
	}

	private boolean trafficOpen() {
		// True only while trafficContent holds a FragTraffic. Tests wait on its negation to see
		// traffic close.
		return main.getSupportFragmentManager().findFragmentById(R.id.trafficContent) instanceof FragTraffic;
	}

	/** Runs the looper with the clock moving, for the screens' delayed steps. */
	private static void tickUntil(String what, BooleanSupplier c) {
		idleUntil(what, () -> {
			// Each poll advances the clock by 200 ms and runs whatever came due, so steps posted
			// with a delay fire while waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return c.getAsBoolean();
		});
	}

	private static GoogleMap googleMap(Fragment f) {
		// The one-element array lets the getMapAsync callback hand out the map. The wait returns
		// once that callback has run.
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) f).getMapAsync(g -> m[0] = g);
		idleUntil("the map", () -> m[0] != null);
		return m[0];
	}

	private static List<Integer> colours(GoogleMap m) {
		List<Integer> c = new ArrayList<>();
		// Colours come in the order the polylines were added, so comparisons with
		// colours(double...) depend on drawing order.
		for (PolylineOptions p : m.getPolylines()) c.add(p.getColor());
		return c;
	}

	/** Colours of sections drawn as (against, with) line pairs. */
	private static List<Integer> colours(double... propustnost) {
		List<Integer> c = new ArrayList<>();
		// Each throughput goes through MapUtils.getColorFromStatus, the same call the app's
		// colours come from. For example, colours(0.6, 0.95) gives two entries in that order, and
		// -1 is passed through the same way.
		for (double p : propustnost) c.add(MapUtils.getColorFromStatus(p));
		return c;
	}

	/** The road names the list shows, read from its rows. */
	private static List<String> names(ListView l) {
		List<String> n = new ArrayList<>();
		// A null list or adapter gives an empty result rather than an exception, so waits can poll
		// before the list is ready. Rows without a usekItemName view, such as the footer, are
		// skipped.
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.usekItemName);
			if (t != null) n.add(t.getText().toString());
		}
		return n;
	}

	/** The position of the row that shows the road, or of the "next" footer (the last row) for null. */
	private static int row(ListView l, String name) {
		int n = l.getAdapter().getCount();
		for (int i = 0; i < n; i++) {
			TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.usekItemName);
			// For null this matches only the last position, whatever it shows: with n rows it
			// returns n - 1. For a name it returns the first row whose usekItemName text equals
			// it.
			if (name == null ? i == n - 1 : t != null && name.equals(t.getText().toString())) return i;
		}
		// The failure message lists the names currently shown, so a missing row is easy to
		// diagnose.
		throw new AssertionError("no row " + name + " in " + names(l));
	}

	private static void tap(ListView l, String name) {
		int i = row(l, name);
		// A row view built fresh from the adapter is passed, so the click does not depend on the
		// list having laid out its children.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
	}

	private static void search(View list, String text) {
		EditText e = (EditText) list.findViewById(R.id.searchEditCar);
		e.setText(text);
		// The editor action is what submits the typed text as a search.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Switches from the drawn traffic map to the sections list and waits for its first load. */
	private ListView showUseky() {
		GoogleMap m = googleMap(sub().getChildFragmentManager().findFragmentById(R.id.trafficMap));
		// The list button is pressed only after the map has drawn its sections, so the map's first
		// load has finished before the switch.
		idleUntil("the map drawn", () -> !m.getPolylines().isEmpty());
		main.findViewById(R.id.trafficUsekyBtn).performClick();
		// The list loads through delayed steps, hence tickUntil rather than idleUntil.
		tickUntil("the sections list", () -> names((ListView) main.findViewById(R.id.usekyList)).size() > 0);
		return (ListView) main.findViewById(R.id.usekyList);
	}

	private FragTrafficFavouriteAdd addFavourite() {
		main.findViewById(R.id.trafficFavouritesBtn).performClick();
		// The header's add button is pressed only once FragTrafficFavourites is resumed. next then
		// returns the FragTrafficFavouriteAdd activity it starts.
		idleUntil("the favourites", () -> sub() instanceof FragTrafficFavourites && sub().isResumed());
		main.findViewById(R.id.rightHeaderSmallBtn).performClick();
		return next(FragTrafficFavouriteAdd.class);
	}

	private long asked(String method) {
		synchronized (server) {
			// The request list is read under the server's lock. Matching on "/" + method as a
			// suffix keeps "AktualniSituaceOkoli" from also counting "AktualniSituaceOkoliUseky".
			return server.requests.stream().filter(r -> r.endsWith("/" + method)).count();
		}
	}

	@Test
	public void trafficToggleOpensOverTheMapAndATabChangeClosesIt() {
		openTraffic(true);
		View content = main.findViewById(R.id.trafficContent);
		assertTrue(trafficOpen());
		assertTrue(sub() instanceof FragTrafficMap);
		assertEquals(View.VISIBLE, content.getVisibility());
		assertTrue(((ToggleButton) main.findViewById(R.id.trafficMapBtn)).isChecked() && shown(main.findViewById(R.id.trafficMapBtn)));
		// A tab change alone closes traffic. The content view then stays in the layout but is
		// INVISIBLE rather than GONE.
		main.tabhost.setCurrentTab(2);
		idleUntil("traffic closed", () -> !trafficOpen());
		assertEquals(View.INVISIBLE, content.getVisibility());
	}

	/** The traffic map's own traffic toggle turns traffic off: back to the map, which a tab change leaves shown. */
	@Test
	public void theTrafficMapsToggleClosesTrafficBackToTheMap() {
		openTraffic(true);
		sub().getView().findViewById(R.id.mapTrafficSettings).performClick();
		idleUntil("traffic closed", () -> !trafficOpen());
		assertFalse(((ToggleButton) map().getView().findViewById(R.id.mapTrafficSettings)).isChecked());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.trafficContent).getVisibility());
		main.tabhost.setCurrentTab(2);
		main.tabhost.setCurrentTab(1);
		idleUntil("the map again", () -> map().isResumed() && map().getView() != null);
		// After returning to tab 1, half a second of idling gives any delayed reopen a chance to
		// happen before the test asserts that traffic stays closed.
		idleFor(500);
		assertFalse(trafficOpen());
	}

	@Test
	public void trafficMapDrawsTheSectionsNearTheFixInTheirColours() {
		openTraffic(true);
		GoogleMap m = googleMap(sub().getChildFragmentManager().findFragmentById(R.id.trafficMap));
		idleUntil("the sections drawn", () -> m.getPolylines().size() == 4);
		// sections 11 (with 0.95, against 0.6) and 12 (0.3, 0.8) meet at the fix
		assertEquals(colours(0.6, 0.95, 0.8, 0.3), colours(m));
	}

	/** Adds 34 roads "Silnice 100" to "Silnice 133" at the fix. */
	private void roads() {
		// Roads 100 to 133 each get one section with throughput 0.5 both ways, starting at the
		// seeded location, so all of them count as nearby.
		for (int i = 0; i < 34; i++) {
			Stav.Komunikace k = new Stav.Komunikace();
			Stav.Usek u = new Stav.Usek();
			k.id = 100 + i;
			k.nazev = "Silnice " + k.id;
			u.id = 1000 + i;
			u.pri = u.proti = 0.5;
			u.body = new double[][] {{50.033, 14.502}, {50.034, 14.502}};
			k.useky = List.of(u);
			server.stav.komunikace.add(k);
		}
	}

	@Test
	public void sectionsListPagesAndTheSearchFindsARoadTypedWithoutAccents() {
		roads();
		openTraffic(true);
		ListView l = showUseky();
		// The first page holds 30 roads. Tapping the footer loads the next page, which brings the
		// total to 35: the 34 seeded roads plus D1.
		tickUntil("the first page", () -> names(l).size() == 30);
		tap(l, null);
		tickUntil("the second page", () -> names(l).size() == 35);
		// "jizni", typed without accents, is expected to find "Jižní spojka".
		search(l, "jizni");
		tickUntil("the found road", () -> names(l).equals(List.of("Jižní spojka")));
	}

	@Test
	public void aFavouriteIsAddedBySearchAndRemovedByALongPress() {
		openTraffic(true);
		FragTrafficFavouriteAdd add = addFavourite();
		ListView found = (ListView) add.findViewById(R.id.oblibeneList);
		search(found, "plzenska");
		idleUntil("the found road", () -> names(found).equals(List.of("Plzeňská")));
		tap(found, "Plzeňská");
		// The add activity is finished by hand and answers RESULT_CANCELED. The test still expects
		// the list to show the new favourite, so the list reloads whatever the result code is.
		add.finish();
		shadowOf(main).receiveResult(new Intent(main, FragTrafficFavouriteAdd.class), Activity.RESULT_CANCELED, null);
		ListView l = (ListView) main.findViewById(R.id.usekyList);
		tickUntil("the favourite listed", () -> names(l).equals(List.of("Plzeňská")));
		int i = row(l, "Plzeňská");
		// The long-press listener is called directly with id 0. Both the row and the stored
		// favourite are then expected to be gone.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, 0);
		tickUntil("the favourite gone", () -> names(l).isEmpty());
		assertEquals(0, OblibeneUsekyMeta.getTotalFavorites(main.getContentResolver()).length);
	}

	@Test
	public void aRoadOpensOnItsOwnMapWithItsSections() {
		openTraffic(true);
		tap(showUseky(), D1);
		ActivityCustomTrafficMap road = next(ActivityCustomTrafficMap.class);
		GoogleMap m = googleMap(road.getSupportFragmentManager().findFragmentById(R.id.customMap));
		// Six polylines means three sections of the road, each drawn as an (against, with) pair.
		// The camera target must lie inside the given latitude and longitude box.
		tickUntil("the road drawn", () -> m.getPolylines().size() == 6);
		assertEquals(colours(0.6, 0.95, 0.8, 0.3, -1, 0.9), colours(m));
		LatLng c = m.getCameraPosition().target;
		assertTrue(c.toString(), c.latitude > 49.987 && c.latitude < 50.042 && c.longitude > 14.487 && c.longitude < 14.589);
	}

	@Test
	public void theTrafficMapFollowsTheSliderRefreshAndFullscreen() {
		openTraffic(true);
		View v = sub().getView();
		GoogleMap m = googleMap(sub().getChildFragmentManager().findFragmentById(R.id.trafficMap));
		idleUntil("the sections drawn", () -> m.getPolylines().size() == 4);
		v.findViewById(R.id.mapDistanceSettings).performClick();
		View slider = v.findViewById(R.id.distanceView);
		// The slider is drawn once into an offscreen bitmap before it is touched. Math.max keeps
		// the bitmap at least 1×1 when the view has no size yet.
		slider.draw(new Canvas(Bitmap.createBitmap(Math.max(1, slider.getWidth()), Math.max(1, slider.getHeight()), Bitmap.Config.ARGB_8888)));
		// A down and an up at the rightmost pixel pick the slider's top value.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, 0, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() - 1, 0, 0));
		// the top of the slider is 10 km: every section but Brno's
		idleUntil("the sections within 10 km", () -> m.getPolylines().size() == 18);
		assertEquals(10000, SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
		// pri is the second colour of the first pair, so after the refresh the test expects (0.6,
		// 0.1) in the first two places.
		server.stav.komunikace.get(0).useky.get(0).pri = 0.1;
		v.findViewById(R.id.refreshTrafficMap).performClick();
		idleUntil("the new throughput drawn", () -> colours(m).subList(0, 2).equals(colours(0.6, 0.1)));
		View content = main.findViewById(R.id.trafficContent);
		v.findViewById(R.id.fullscreenMap).performClick();
		// The first fullscreen click removes the BELOW rule, so getRule returns 0. The second
		// click puts back BELOW the header.
		assertEquals(0, ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRule(RelativeLayout.BELOW));
		v.findViewById(R.id.fullscreenMap).performClick();
		assertEquals(R.id.header, ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRule(RelativeLayout.BELOW));
	}

	@Test
	public void theSectionsListKeepsItsRoadsOnAnEmptyNextPageCancelsTheSearchAndMarksOldData() {
		openTraffic(true);
		ListView l = showUseky();
		assertEquals(List.of(D1), names(l));
		tap(l, null);
		// The wait is for the third AktualniSituaceOkoli request after the footer tap. The next
		// page adds nothing, and the list must still show D1.
		tickUntil("page 1 asked", () -> asked("AktualniSituaceOkoli") == 3);
		tickUntil("the list again", () -> names(l).equals(List.of(D1)));
		search(l, "spojka");
		tickUntil("the found road", () -> names(l).equals(List.of("Jižní spojka")));
		l.findViewById(R.id.searchCancel).performClick();
		tickUntil("the roads nearby", () -> names(l).equals(List.of(D1)));
		View old = l.findViewById(R.id.oldData);
		assertEquals(View.GONE, old.getVisibility());
		// With no new load, eleven seconds of clock time are enough for the oldData marker to
		// show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, old.getVisibility());
	}

	@Test
	public void withoutAFixOrAServerTheScreensSaySo() {
		openTraffic(false);
		idleUntil("the GPS error", () -> main.getString(R.string.errorGPS).equals(ShadowToast.getTextOfLatestToast()));
		main.findViewById(R.id.trafficUsekyBtn).performClick();
		// With no location, the list's button gives a second toast. The check after it shows that
		// neither nearby request was ever sent.
		tickUntil("the list's GPS error", () -> ShadowToast.shownToastCount() == 2);
		synchronized (server) {
			assertTrue(server.requests.toString(), asked("AktualniSituaceOkoliUseky") + asked("AktualniSituaceOkoli") == 0);
		}
		// With the server stopped, the favourite search must end in an error_connection alert,
		// with no fragment tagged "dialog" left behind.
		server.stop();
		FragTrafficFavouriteAdd add = addFavourite();
		search(add.findViewById(R.id.oblibeneList), "plzenska");
		idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(main.getString(R.string.error_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(add.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void trafficTurnedOffAndOnAgainReopensTheLastScreen() {
		openTraffic(true);
		main.findViewById(R.id.trafficFavouritesBtn).performClick();
		idleUntil("the favourites", () -> sub() instanceof FragTrafficFavourites);
		// The toggle is taken from the map fragment once and clicked twice. Reopening must return
		// to FragTrafficFavourites with its button checked.
		View toggle = map().getView().findViewById(R.id.mapTrafficSettings);
		toggle.performClick();
		idleUntil("traffic closed", () -> !trafficOpen());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.trafficContent).getVisibility());
		toggle.performClick();
		idleUntil("traffic reopened", () -> sub() instanceof FragTrafficFavourites);
		assertTrue(((ToggleButton) main.findViewById(R.id.trafficFavouritesBtn)).isChecked());
	}

	@Test
	public void leavingTheTrafficMapEndsItsAnswersAndAutoRefresh() {
		openTraffic(true);
		idleUntil("the map's request", () -> asked("AktualniSituaceOkoliUseky") == 1);
		sub().getView().findViewById(R.id.refreshTrafficMap).performClick();
		main.findViewById(R.id.trafficUsekyBtn).performClick();
		// Running the pending transaction at once removes the map before the refresh's replies
		// come back.
		main.getSupportFragmentManager().executePendingTransactions();
		// the map's answers now reach a map that has gone
		tickUntil("the sections list", () -> names((ListView) main.findViewById(R.id.usekyList)).contains(D1));
		long n = asked("AktualniSituaceOkoliUseky");
		// Forty seconds of clock time must bring no further AktualniSituaceOkoliUseky request, so
		// the map's automatic refresh has ended with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		idleFor(300);
		assertEquals(n, asked("AktualniSituaceOkoliUseky"));
	}

	@Test
	public void hiddenTrafficShowsTheSameScreenAgain() {
		openTraffic(true);
		Fragment old = sub();
		FragTraffic t = (FragTraffic) main.getSupportFragmentManager().findFragmentById(R.id.trafficContent);
		// hideAll followed by showMap must create a new FragTrafficMap rather than bring back the
		// old one.
		t.hideAll();
		t.showMap();
		idleUntil("a new map", () -> sub() instanceof FragTrafficMap && sub() != old);
	}

	/** A search paged on, then the screen paused and resumed: the search has ended, every page comes by location. */
	@Test
	public void aResumedSectionsListPagesByLocationAfterASearch() {
		roads();
		openTraffic(true);
		ListView l = showUseky();
		search(l, "silnice");
		tickUntil("the found roads", () -> names(l).size() == 30 && !names(l).contains(D1));
		tap(l, null);
		tickUntil("the next page", () -> names(l).size() == 34);
		// The counts are taken before the pause. After the resume, two new page requests must
		// arrive and the search count must stay the same, so both pages come by location.
		long s = asked("AktualniSituaceHledat"), o = asked("AktualniSituaceOkoli");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		tickUntil("two pages asked", () -> asked("AktualniSituaceHledat") + asked("AktualniSituaceOkoli") == s + o + 2);
		assertEquals(s, asked("AktualniSituaceHledat"));
	}
}
