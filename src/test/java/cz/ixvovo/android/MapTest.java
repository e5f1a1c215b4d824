package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.MapMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import serverstub.Stav;

/**
 * The map tab (J14-J18), run on each map: GoogleMapsFragment (keep-login on) and
 * OpenLayersMapFragment (keep-login off). What a map shows is read as "lat,lon" text: the Google
 * stand-in's markers and track segments, or the last script OpenLayersMapFragment gave its page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapTest extends AppHarness {

	private static final String V101 = "50.0755,14.4378", V102 = "50.1103,14.5031", V103 = "49.9917,14.6522";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> maps() {
		return Arrays.asList(new Object[] {"google"}, new Object[] {"openlayers"});
	}

	private final boolean google;
	private ActivityTabHost main;

	public MapTest(String map) {
		google = map.equals("google");
	}

	@Test
	public void lastPositionIsDrawnAtTheServersCoordinates() {
		openMap();
		assertTrue(drawn(), drawn().contains(V101));
		assertTrue(google ? at(map().getCameraPosition().target).equals(V101) : drawn().contains("setCenter(" + V101 + ",16)"));
		if (!google) {
			// the OpenLayers map logs its use (mapLog -> log) when it shows
			idleUntil("the log", () -> calls("/ws/log") > 0);
			synchronized (server) {
				Stav.Log log = server.stav.logy.get(0);
				assertEquals("101 1 0", log.vozidlo + " " + log.typ + " " + log.hodnota);
			}
		}
	}

	@Test
	public void vehicleWithoutPositionShowsTheNoPositionAlert() {
		openMap();
		pick(104);
		awaitAlert(R.string.noPositon);
	}

	/** J15: the line through every point the server streamed, green start and red finish flags, the legend up to the top speed. */
	@Test
	public void lastTrackIsDrawnFromTheStreamedPoints() {
		openMap();
		click(R.id.showTrack);
		idleUntil("the track", () -> drawn().contains("50.0706,14.4036"));
		synchronized (server) {
			for (double[] b : server.stav.trasa(1001).body) {
				assertTrue(b[0] + "," + b[1], drawn().contains(b[0] + "," + b[1]));
			}
		}
		if (google) {
			assertEquals(V101 + ";50.0706,14.4036;", markers());
		} else {
			assertTrue(drawn().contains("addMarker(\"start\",50.0706,14.4036") && drawn().contains("addMarker(\"finish\"," + V101));
		}
		View legend = fragment().getView().findViewById(R.id.speedLegend);
		assertTrue(shown(legend));
		assertEquals(51.0, (double) ReflectionHelpers.getField(legend, "maxSpeed"), 0);
	}

	@Test
	public void privateTripShowsTheWarningInsteadOfTheTrack() {
		openMap();
		pick(102);
		idleUntil("102", () -> drawn().contains(V102));
		click(R.id.showTrack);
		awaitAlert(R.string.personalTripMapWarning);
		assertFalse(drawn(), drawn().contains("50.06,14.5"));
	}

	@Test
	public void severalSelectedVehiclesAreAllDrawn() {
		openMap();
		pick(101, 102, 103);
		idleUntil("three vehicles", this::drawsThree);
	}

	/** J17: an address finds the unit nearest to it, empty text goes back to the vehicle, an unknown address is an error. */
	@Test
	public void addressSearchFindsTheNearestUnit() {
		openMap();
		click(R.id.mapSearch);
		search("Brno");
		idleUntil("the unit nearest to Brno", () -> drawn().contains(V103));
		assertEquals(1, calls("/search"));
		search("");
		idleUntil("the vehicle again", () -> drawn().contains(V101) && !drawn().contains(V103));
		search("Xyzzy");
		awaitAlert(R.string.errorDownloadingLocationToPosition);
	}

	@Test
	public void myLocationUsesThePlatformsLastFix() {
		openMap();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.5);
		fix.setLongitude(17.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		click(R.id.showMyLocation);
		assertEquals(google ? "49.5,17.25" : "showMyLocation(49.5,17.25);", google ? at(map().getCameraPosition().target) : script());
	}

	/** The restart the user makes: with keep-login the app comes back by itself, without it Back twice logs out and he logs in again. */
	@Test
	public void chosenLayerSurvivesARestart() {
		openMap();
		click(R.id.toogleLayers);
		int layer = main.getMapType();
		main.onBackPressed();
		if (google) {
			Robolectric.buildActivity(LaunchActivity.class).setup();
		} else {
			main.onBackPressed();
			typeLogin(next(ActivityLogin.class), "novak", "heslo123");
		}
		main = next(ActivityTabHost.class);
		showMapTab();
		assertEquals(layer, main.getMapType());
		assertTrue(google ? map().getMapType() == GoogleMap.MAP_TYPE_SATELLITE : script().startsWith("clearMap();setLayer(1);"));
	}

	/** Navigation goes to the vehicle's position; traffic is Google's layer or the app's own traffic screens. */
	@Test
	public void navigationAndTrafficAreHandedOn() {
		openMap();
		click(R.id.mapNavigate);
		assertEquals("google.navigation:q=" + V101, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		click(R.id.mapTrafficSettings);
		idleUntil("traffic", () -> google ? map().isTrafficEnabled() : main.getSupportFragmentManager().findFragmentById(R.id.trafficContent) instanceof FragTraffic);
		assertTrue(google || shown(main.findViewById(R.id.trafficContent)));
	}

	// ------------------------------------------------------------------ the branches the jobs rest on

	/**
	 * The track of a vehicle that has none, after another vehicle's track was shown: the no-route
	 * alert, which the fragments give after a second; a vehicle with a track gets it again.
	 */
	@Test
	public void vehicleWithoutTrackShowsTheNoRouteAlert() {
		openMap();
		click(R.id.showTrack);
		idleUntil("101's track", () -> drawn().contains("50.0706,14.4036"));
		pick(104);
		awaitAlert(R.string.noPositon);
		click(R.id.showTrack);
		idleUntil("no route", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return alertShows(main.getString(R.string.noRoute));
		});
		int asked = calls("/ws/poslednitrasa");
		pick(101);
		settle();
		click(R.id.showTrack);
		idleUntil("101's track again", () -> calls("/ws/poslednitrasa") > asked && drawn().contains("50.0706,14.4036"));
	}

	/** Several vehicles and then one: the navigate button is not covered by the fullscreen button. */
	@Test
	public void navigateCanBePressedAfterSeveralVehiclesThenOne() {
		openMap();
		pick(101, 102);
		idleUntil("two vehicles", () -> drawn().contains(V102));
		pick(101);
		idleUntil("one vehicle", () -> drawn().contains(V101) && !drawn().contains(V102));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View navigate = fragment().getView().findViewById(R.id.mapNavigate);
		int[] at = new int[2];
		navigate.getLocationInWindow(at);
		View window = main.getWindow().getDecorView();
		float x = at[0] + navigate.getWidth() / 2f, y = at[1] + navigate.getHeight() / 2f;
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("google.navigation:q=" + V101, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	/** Refresh on: the map asks again by itself every 30 s and follows the vehicle. */
	@Test
	public void autoRefreshFollowsTheVehicle() {
		openMap();
		int asked = calls("/ws/aktualnipozice");
		click(R.id.refreshMap);
		idleUntil("the first refresh", () -> calls("/ws/aktualnipozice") > asked);
		synchronized (server) {
			server.stav.vozidlo(101).pozice.lat = 50.1;
			server.stav.vozidlo(101).pozice.lon = 14.5;
		}
		idleUntil("the moved vehicle", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return drawn().contains("50.1,14.5");
		});
	}

	/**
	 * A tapped vehicle among several opens its details and keeps them over a refresh, with the
	 * others still drawn: 103's old GPS fix runs a ticker on its Google marker (SEAMS 9).
	 */
	@Test
	public void tappedVehicleAmongSeveralKeepsItsDetailsAndTheOthers() {
		openMap();
		pick(101, 102, 103);
		idleUntil("three vehicles", this::drawsThree);
		if (google) {
			Marker tapped = map().getMarkers().stream().filter(m -> at(m.getPosition()).equals(V103)).findFirst().get();
			map().getOnMarkerClickListener().onMarkerClick(tapped);
			click(R.id.refreshMap);
			idleUntil("the refresh", () -> map().getMarkers().size() == 3 && !map().getMarkers().contains(tapped));
			assertTrue(map().getMarkers().contains(MapUtils.animatedMarker) && MapUtils.animatedMarker.isInfoWindowShown());
			assertEquals(V103, at(MapUtils.animatedMarker.getPosition()));
		} else {
			((OpenLayersMapFragment.MapInterface) shadowOf(page()).getJavascriptInterface("Android")).onMarkerClick("v103");
			click(R.id.refreshMap);
			idleUntil("the refresh", () -> calls("/ws/aktualnipozicevicevozidel") >= 2 && script().contains(V103 + ",\"v103\",75,72,\"Stralis\",\"p103\""));
			assertTrue(drawn().contains(V101) && drawn().contains(V102));
		}
	}

	/** The map left (logged out) before its late answers land (no track: the reaction a second on; the nearest unit): they are dropped. */
	@Test
	public void answersAfterLeavingTheMapAreDropped() throws Exception {
		openMap();
		pick(104);
		awaitAlert(R.string.noPositon);
		click(R.id.showTrack);
		settle();
		KJPDARequest.KJPDAListener left = (KJPDARequest.KJPDAListener) fragment();
		main.findViewById(R.id.rightHeaderSmallBtn).performClick();
		next(ActivityLogin.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		left.onResponse(new JSONObject("{}"), KJPDARequest.KJPDARequestType.nejblizsiJednotkaOkoliBodu);
	}

	/** A track ending where it began has one marker key: tapping it twice in quick succession works. */
	@Test
	public void trackEndingWhereItBeganTakesTwoTaps() {
		synchronized (server) {
			double[][] b = server.stav.trasa(1001).body;
			b[b.length - 1] = b[0];
		}
		openMap();
		click(R.id.showTrack);
		idleUntil("the track", () -> drawn().contains("50.0706,14.4036") && !drawn().contains(V101));
		if (google) {
			GoogleMap.OnMarkerClickListener tap = map().getOnMarkerClickListener();
			Marker end = map().getMarkers().get(0);
			assertTrue(tap.onMarkerClick(end) && tap.onMarkerClick(end));
		} else {
			OpenLayersMapFragment.MapInterface page = (OpenLayersMapFragment.MapInterface) shadowOf(page()).getJavascriptInterface("Android");
			page.onMarkerClick("finish");
			page.onMarkerClick("finish");
			idleUntil("the taps", () -> drawn().contains("50.0706,14.4036"));
		}
	}

	// ------------------------------------------------------------------------------------ helpers

	private void openMap() {
		ActivityLogin login = start();
		if (!google) {
			login.findViewById(R.id.loginStaySwitcher).performClick();
		}
		typeLogin(login, "novak", "heslo123");
		main = next(ActivityTabHost.class);
		showMapTab();
	}

	/** Taps the map tab once the main screen takes it (not while the dashboard loads) and waits for the first drawing. */
	private void showMapTab() {
		idleUntil("the map tab", () -> {
			if (main.tabhost != null && main.tabhost.getTabWidget().getTabCount() > 1 && !(fragment() instanceof MapMenu.MapMenuListener)) {
				main.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
			}
			return drawn().contains(",");
		});
		assertEquals(google ? GoogleMapsFragment.class : OpenLayersMapFragment.class, fragment().getClass());
	}

	private Fragment fragment() {
		return main.getSupportFragmentManager().findFragmentByTag("1");
	}

	private void click(int id) {
		fragment().getView().findViewById(id).performClick();
	}

	/** Ticks the vehicles in ActivityCarSelect, opened from the header, and hands its result to the main screen. */
	private void pick(int... ids) {
		main.findViewById(R.id.headerTouchArea).performClick();
		ActivityCarSelect select = next(ActivityCarSelect.class);
		for (int id = 101; id <= 104; id++) {
			VozidloMeta.setSelectedVicePozic(select.getContentResolver(), id, Arrays.binarySearch(ids, id) >= 0);
		}
		select.onHeaderRightBtnClick();
		main.onActivityResult(1, shadowOf(select).getResultCode(), null);
	}

	private void search(String text) {
		EditText edit = (EditText) main.findViewById(R.id.searchEdit);
		edit.setText(text);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void awaitAlert(int message) {
		idleUntil(main.getString(message), () -> alertShows(main.getString(message)));
	}

	private static boolean alertShows(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	private int calls(String path) {
		synchronized (server) {
			return (int) server.requests.stream().filter(p -> p.equalsIgnoreCase(path)).count();
		}
	}

	private GoogleMap map() {
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(x -> m[0] = x);
		shadowOf(Looper.getMainLooper()).idle();
		return m[0];
	}

	private WebView page() {
		return (WebView) fragment().getView().findViewById(R.id.olMapView);
	}

	private String script() {
		return String.valueOf(shadowOf(page()).getLastEvaluatedJavascript());
	}

	private static String at(LatLng p) {
		return p.latitude + "," + p.longitude;
	}

	private boolean drawsThree() {
		return drawn().contains(V101) && drawn().contains(V102) && drawn().contains(V103);
	}

	private String markers() {
		return map().getMarkers().stream().map(m -> at(m.getPosition()) + ";").collect(Collectors.joining());
	}

	/** What the map shows: "lat,lon;" of every Google marker and track segment end, or the OpenLayers page's last script. */
	private String drawn() {
		if (fragment() == null || fragment().getView() == null) {
			return "";
		}
		return google ? markers() + map().getPolygons().stream().flatMap(l -> l.getPoints().stream()).map(p -> at(p) + ";").collect(Collectors.joining()) : script();
	}
}
