/*
 * Runs the logged-in main screen. It builds a bottom tab bar with the vehicle dashboard, a map,
 * tracks, an optional reports tab and costs, plus a header that shows the selected vehicle and its
 * lock state. Login flags, the unread report count and the selected vehicle id are shared with
 * other screens through SharedSettingsHelper, and the selected vehicle itself through VozidloMeta.
 * onCreate either builds the tabs at once or first asks the server for report access, in which
 * case onResponse builds them. On a relaunch, onResume logs in again silently with the stored
 * credentials. Server answers of every request type come back through the single onResponse
 * switch, which chains follow-up requests.
 */
package cz.ixvovo.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.HlaseniMetody;
import cz.ixvovo.android.common.NotificationHelper;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.CallVratAlertZamekVozidla;
import cz.ixvovo.android.model.NotificationType;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragmentTabHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as the listener for its own clicks, tab changes, key presses, app server
 * responses (typed by KJPDARequestType), address search responses (the one-argument Volley
 * onResponse and onErrorResponse) and SaveTask completion. Deprecation warnings are suppressed for
 * the class, which covers the GooglePlayServicesUtil calls in checkPlayServices.
 */
@SuppressWarnings("deprecation")
/**
 * Nejdulezitejsi aktivita aplikace, obstarava zakladni hlavicku, zastava
 * navigacni listu, pozadavky na server v zakladu (tachometr, zamek, 
 * vyber JED) a taky prihlaseni a odhlaseni jednotky.
 *
 */
public class ActivityTabHost extends ActivityRoot
		implements	OnClickListener,
					KJPDARequest.KJPDAListener,
					OnTabChangeListener,
					OnKeyListener,
					Listener<JSONObject>,
					ErrorListener,
					SaveTask.OnSaveTaskEndListener {
	
	/**
	 * Closes the shared progress dialog, then shows the generic connection error alert. onResponse
	 * also calls it directly with null when an external device request reports a non-zero status;
	 * the argument is not read.
	 */
	@Override
    public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    /**
     * On a failed re-authentication only the progress dialog is closed; no alert is shown here.
     */
    @Override
    public void onReauthenticateError() {
		DialogHelper.INSTANCE.dismissProgressDialog();
    }

    /**
     * Implemented by tab fragments that must reload when the selected vehicle changes.
     * notifyActivity(true) casts the fragment of the current tab to this type, so any fragment
     * that can be current at that moment has to implement it.
     */
    public interface TabHostListener {
        void onUnitChanged();
    }

    /**
	 * Slouzi pro vsechny child activity k orientaci v tabhostu pro provadeni
	 * zmen na stavu mapy
	 *
	 */
	public FragmentTabHost tabhost;

	/**
	 * Text field inside the search bar. startSearch, stopWrite and stopSearch look it up again
	 * from the search view; getSearchedCar reads its text when Enter is pressed.
	 */
	private EditText searchEdit;

	/**
	 * Actionbar icon vybraneho vozidla
	 */
	private ImageView imgVozidlo;
	/**
	 * Public flag set from outside this class; while it is true, clicks on the map tab are
	 * ignored.
	 */
	public boolean dashboardLoading = false;
    /**
     * Selected vehicle, reloaded from VozidloMeta in onResume, notifyActivity and the notification
     * handlers. It is null until one of these runs, and the lock, position and icon responses
     * write into it.
     */
    public Vozidlo vozidlo;
	
	/**
	 * Tags of fragments attached so far. It is created lazily in onAttachFragment, and setTabhost
	 * uses it to notify a tab fragment that attached before the tabs existed.
	 */
	private List<String> mListTags;

	/**
	 * <p>Priznak, zda uz bylo jednou zmacknuto zpetne tlacitko
	 * <p>Po 2 sekundach se vrati na false
	 * <p>Pri zmacknuti zpetneho tlacitka se nastavi na true
	 */
	private boolean end = false;
	/**
	 * Created with the activity on the main thread; it only runs the 2 second reset of the
	 * back-press flag.
	 */
	private Handler h = new Handler();

	/**
	 * Toast s vyzvou k opakovanemu zmacknuti zpetneho tlacitka
	 */
	private Toast t;

	/**
	 * Application context, assigned in onCreate only when the user is logged in. The login error
	 * toasts and the SaveTask in onResponse use it.
	 */
	private Context context;

	/**
	 * Non-visual fragment found under the tag "orientationData". It records whether the map tab is
	 * the chosen one; tab clicks and car selection results update it.
	 */
	private OrientationDataFragment orientationDataFragment;

	/**
	 * Preference key that onCreate resets to false every time the activity is created.
	 */
	private static final String FIRST_LOADER = "firstLoader";

	/**
	 * Vybrana metoda zobrazeni mapy
	 */
	public static ZobrazeniMapy lastMapMode;

	/**
	 * Current map display mode, static so every instance sees the same value. onCreate sets it
	 * from the saved state or to Poloha, and setMapMode changes it.
	 */
	public static ZobrazeniMapy mapMode;

	/**
	 * Vybrany provider map
	 */
	public int mapType;

	/**
	 * Stav externiho zarizeni
	 */
	private boolean stav;

	/**
	 * Id externiho zarizeni
	 */
	private int id;

	/**
	 * Typ komunikace
	 */
	private QueryType queryType;

	private boolean checkNotification;
	
	private boolean switchToReports = false;

	/**
	 * Tag pro logování Androidu
	 */
	public static final String TAG = "ActivityTabHost";
	/**
	 * Sender id pro FCM
	 */
	private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
	/**
	 * Klic KeyValue preferences pro uložení FCM
	 */
	public static final String REG_ID = "registration_id";
	public static final String EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String TIME = "time";
	/**
	 * Klic KeyValue preferences pro uložení appVersion
	 */
	public static final String APP_VERSION = "appVersion";
	/**
	 * Intent akce pro odlogování
	 */
	public static final String INTENT_UNLOG = "cz.ixvovo.android.UNLOG";
	/**
	 * Doba platnosti FCM tokenu
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	/**
	 * Klic extra pro předání zprávy
	 */
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Klic KeyValue preferences pro uložení loginu
	 */
	public static final String LOGIN = "login";
	/**
	 * Klic KeyValue preferences pro uložení prihlasovacich udaju
	 */
	public static final String SAVELOGIN = "savelogin";
	/**
	 * Klic KeyValue preferences pro rozhodnutí jestli se odlogovat nebo ne
	 */
	public static final String ONLYLOGIN = "onlylogin";

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final int MAX_ATTEMPTS = 5;

	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private static final Random random = new Random();

	/**
	 *Počet neprectenych zprav
	 */
	int unreadCount;

	/**
	 * Receiver for the new report broadcast. onResume creates and registers a fresh one, and
	 * onPause unregisters it, so each unregister matches the last registration.
	 */
	ReportBroadcastReceiver reportReceiver;

	public static final String IS_CONFIGURATION_CHANGED = "isConfigurationChanged";

	/**
	 * Marks the ActivityCarSelect result in onActivityResult.
	 */
	private static final int CAR_SELECT_REQUEST_CODE = 1;

	/**
	 * Reads the login state from preferences, sets up the layout and listeners when logged in,
	 * then decides when the tabs get built. After a fresh login they wait for the report access
	 * response. On a normal start they are built here. Otherwise (app marked as launched) onResume
	 * logs in again and the login response builds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		if ((getIntent().getExtras() != null)) {
			Log.d(TAG, "onCreate intent: " + getIntent().getExtras().toString());
		}
		super.onCreate(savedInstanceState);

		// Cleared on every creation so other screens read false until they set it again.
		SharedSettingsHelper.INSTANCE.saveValueBoolean(FIRST_LOADER, false);
		// The notification channel is created before anything could post a notification through
		// NotificationHelper.
		NotificationHelper.getInstance(this).createNotificationChannel();

		Log.d("DialogProgress", "-----------ORIENTATION CHANGED----------------");
		// A leftover ONLYLOGIN flag is cleared; onResume sets it again according to the login
		// state.
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(ONLYLOGIN, this)) {
			SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, false);
		}
		// Everything that needs the layout runs only when the LOGIN flag is set. Without it, no
		// content view is set, and tabhost and orientationDataFragment stay null.
		if(SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)){
			Log.d(TAG, "LOGIN podminka");
			context = getApplicationContext();

			// With Play Services available and no usable stored registration id, a Firebase
			// instance id request is started. The returned task is not used here.
			if (checkPlayServices()) {
				String regId = getRegistrationId(context);

				if (regId.isEmpty()) {
					FirebaseInstanceId.getInstance().getInstanceId();
				}
			} else {
				Log.i(null, "No valid Google Play Services APK found.");
			}

			// mapMode is static, so the value restored from the saved state replaces whatever a
			// previous instance left. A fresh start always begins in Poloha mode.
			if(savedInstanceState!=null){
				mapMode = (ZobrazeniMapy)savedInstanceState.getSerializable("mapMode");

				Log.d("ZobrazeniMapy","savedInstance mapMode: "+mapMode);
			}else {
				mapMode = ZobrazeniMapy.Poloha;
				Log.d("ZobrazeniMapy","savedInstance null - Poloha");
			}
			// Map provider chosen earlier through setMapType, which saves it under the same key.
			mapType = SharedSettingsHelper.INSTANCE.getValueInt("mapType");

			setContentView(R.layout.tabhost);

			FragmentManager fm = getSupportFragmentManager();
			// After a configuration change the FragmentManager already holds the fragment, so it
			// is looked up by tag first and added only when missing. This avoids a second copy.
			orientationDataFragment = (OrientationDataFragment) fm.findFragmentByTag("orientationData");

			// Pokud fragment neexistuje, vytvorime ho, jinak ho ziskame
			// (po orientation change) z FragmentManageru
			if (orientationDataFragment == null) {
				orientationDataFragment = new OrientationDataFragment();
				fm.beginTransaction().add(orientationDataFragment, "orientationData").commit();
			}
			// Header views that exist in the current layout get this activity as their click
			// listener. onClick routes the lock button to the lock alarm and the other three to
			// car selection.
			imgVozidlo = (ImageView)findViewById(R.id.icon_car);

			if (findViewById(R.id.headerTouchArea) != null) {
				findViewById(R.id.headerTouchArea).setOnClickListener(this);
			}
			if (findViewById(R.id.carselectLockBtn) != null) {
				findViewById(R.id.carselectLockBtn).setOnClickListener(this);
			}
			if (findViewById(R.id.icon_car) != null) {
				findViewById(R.id.icon_car).setOnClickListener(this);
			}
			if (findViewById(R.id.carselectArrow) != null) {
				findViewById(R.id.carselectArrow).setOnClickListener(this);
			}



			// When a stored login is kept and the "close" flag is set, a device notification saved
			// while the app was closed is processed now from preferences.
			if(SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)){
				if(SharedSettingsHelper.INSTANCE.getValueBoolean("close")) {
					handleNotificationClose();
				}
			}

		}

		// Each creation starts with the map not chosen; only a map tab click or a car selection
		// result sets it.
		if(orientationDataFragment!=null){
			orientationDataFragment.setMapChosen(false);
		}
		Log.i(TAG, "ONLYLOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(ONLYLOGIN, this));
		Log.i(TAG, "LOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this));
		Log.i(TAG, "SAVELOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this));
		Log.i(TAG, "isLaunched:"+ String.valueOf(SharedSettingsHelper.INSTANCE.isLaunched()));
			// "freshlyLogged" is a one-shot flag and is cleared before use. The report access
			// request then runs, and its response in onResponse builds the tabs.
			if (SharedSettingsHelper.INSTANCE.getValueBoolean("freshlyLogged")) {
				Log.d(TAG, "FCM - onCreate - freshlyLogged");
				SharedSettingsHelper.INSTANCE.saveValueBoolean("freshlyLogged", false);
				HlaseniMetody.overPristupHlaseni(getSupportFragmentManager(), this);
			} else if (!SharedSettingsHelper.INSTANCE.isLaunched()) {
				Log.d(TAG, "FCM - onCreate - !isLaunched");
				setTabhost();
				if (getIntent().getExtras() != null) {
					NotificationType notificationType = NotificationType.get(getIntent().getIntExtra("type", -1));
					Log.d(TAG, "FCM - onCreate - !isLaunched - " + notificationType);
					if (notificationType == NotificationType.reports) {
						tabhost.setCurrentTab(3);
					}
				}
			}

		Log.i(TAG, "FCM token: " + getRegistrationId(getApplicationContext()));
	}

	/**
	 * Adds the tabs in a fixed order with numeric tags: "0" vehicle, "1" map, "2" tracks, "3"
	 * reports only when the "panelHlaseni" flag is set, then costs as "4" or "3". It then installs
	 * click handlers that also update the header and report the screen to analytics. createTabView
	 * reads tabhost, so tabhost is assigned before the first addTab.
	 */
	private void setTabhost(){
		Log.d(TAG, "FCM - setTabhost() called");
		if(SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)) {
			tabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			if (tabhost != null) {
				tabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
				tabhost.setOnTabChangedListener(this);
				tabhost.addTab(tabhost.newTabSpec("0").setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_home, true)),
						FragVehicle.class, null);
				// The map tab uses OpenLayersMapFragment unless a login is stored and the
				// positionMaps resource is false; only that case uses GoogleMapsFragment.
				if (SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)) {
					if (getResources().getBoolean(R.bool.positionMaps)) {
						tabhost.addTab(tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_map, true)),
								OpenLayersMapFragment.class, null);
					} else {
						tabhost.addTab(tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_map, true)),
								GoogleMapsFragment.class, null);
					}

				} else {
					tabhost.addTab(tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_map, true)),
							OpenLayersMapFragment.class, null);
				}
				tabhost.addTab(tabhost.newTabSpec("2").setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_tracks, true)),
						FragTracks.class, null);
				if(SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni")) {
					tabhost.addTab(tabhost.newTabSpec("3").setIndicator(createTabView(R.layout.tab_item_hlaseni, unreadCount > 0 ? R.drawable.nav_ico_warning_number : R.drawable.nav_ico_warning, true)),
							FragReports.class, null);
					// The reports badge starts from the unreadCount value at build time; later
					// changes go through displayUnreadCount.
					TextView cntTab = (TextView) tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
					cntTab.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
					cntTab.setText(String.valueOf(unreadCount));
				}
				// Costs tag follows the optional reports tab. Example: without reports there are
				// four tabs and costs is tag "3" at index 3; with reports it is "4" at index 4.
				String expenses = SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni") ? "4" : "3";
				tabhost.addTab(tabhost.newTabSpec(expenses).setIndicator(createTabView(R.layout.tab_item, R.drawable.nav_ico_expenses, true)),
						FragCosts.class, null);
				}
		}

		// Each tab view gets its own click listener, so a click also sets the map-chosen flag,
		// refreshes the header through layoutSetupDefault and sends the analytics screen name,
		// besides switching the tab.
		if(tabhost != null){

			tabhost.getTabWidget().getChildTabViewAt(0).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					orientationDataFragment.setMapChosen(false);
					tabhost.setCurrentTab(0);
					layoutSetupDefault();
					GAHelper.sendScreenName(GAScreen.Dashboard);
					Log.d("GAHelper", "GAScreen.Dashboard");
				}
			});

			tabhost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("TEST", "TEST - dashboardLoading "+dashboardLoading);
					// While the dashboard is loading, a map tab click does nothing at all, and the
					// current tab stays.
					if(!dashboardLoading) {
						orientationDataFragment.setMapChosen(true);
						tabhost.setCurrentTab(1);
						layoutSetupDefault();
						GAHelper.sendScreenName(GAScreen.Mapa);
						Log.d("GAHelper", "GAScreen.Mapa");
					}
				}
			});

			tabhost.getTabWidget().getChildTabViewAt(2).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					orientationDataFragment.setMapChosen(false);
					tabhost.setCurrentTab(2);
					layoutSetupDefault();
					GAHelper.sendScreenName(GAScreen.VypisTras);
					Log.d("GAHelper", "GAScreen.VypisTras");
				}
			});
			if(SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni")) {
				tabhost.getTabWidget().getChildTabViewAt(3).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						orientationDataFragment.setMapChosen(false);
						tabhost.setCurrentTab(3);
						GAHelper.sendScreenName(GAScreen.VypisHlaseni);
						Log.e("GAHelper", "GAScreen.VypisHlaseni");
					}
				});
			}
			// Index of the costs tab, 4 with the reports tab and 3 without; it is final so the
			// click listener below can capture it.
			final int index = SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni") ? 4 : 3;
			tabhost.getTabWidget().getChildTabViewAt(index).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						orientationDataFragment.setMapChosen(false);
						layoutSetupDefault();
						tabhost.setCurrentTab(index);

						GAHelper.sendScreenName(GAScreen.VypisVydaju);
						Log.e("GAHelper", "GAScreen.VypisVydaju");
					}
				});
	        }


			Log.d(TAG, "onStart");
			// onAttachFragment cannot notify fragments that attach before tabhost exists. If one
			// of them carries the current tab tag, notifyActivity runs now. The list is then reset
			// to the current tag alone.
			if(mListTags!=null){

				if(mListTags.contains(tabhost.getCurrentTabTag())) {
					Log.d("ActivityTabHostListTags", "notifiyActivity probehne... mListTags: "+mListTags.toString()+", getCurrentTabTag(): "+tabhost.getCurrentTabTag());
					notifyActivity(false);
				} else {
					Log.d("ActivityTabHostListTags", "notifiyActivity neprobehne...mListTags: "+mListTags.toString()+", getCurrentTabTag(): "+tabhost.getCurrentTabTag());
				}
				mListTags.clear();
				mListTags.add(tabhost.getCurrentTabTag());
			}
		Log.d(TAG,"setTabhost() finished");
	}

	/**
	 * Puts the header back into its default state: car selector visible and report filter hidden.
	 * The search bar stays visible only when the current tab is 1 and its fragment is an
	 * OpenLayersMapFragment in search mode; the car selector is then hidden instead. Any other tab
	 * or map type hides the search bar.
	 */
	private void layoutSetupDefault() {
		if (findViewById(R.id.carSelectContainer) != null) {
			findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.hlaseni_filter_container) != null) {
			findViewById(R.id.hlaseni_filter_container).setVisibility(View.INVISIBLE);
		}
		if(tabhost.getCurrentTab() == 1 && (getSupportFragmentManager().findFragmentByTag("1")) instanceof OpenLayersMapFragment) {
			if (((OpenLayersMapFragment) getSupportFragmentManager().findFragmentByTag("1")).isInSearch) {
				if (findViewById(R.id.searchView) != null) {
					findViewById(R.id.searchView).setVisibility(View.VISIBLE);
				}
				if (findViewById(R.id.carSelectContainer) != null) {
					findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
				}
			} else {
				if (findViewById(R.id.searchView) != null) {
					findViewById(R.id.searchView).setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (findViewById(R.id.searchView) != null) {
				findViewById(R.id.searchView).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Records the tag of each attached fragment, including the "orientationData" fragment. When
	 * the tabs already exist and the new fragment carries the current tab tag, the selected
	 * vehicle is refreshed for it through notifyActivity(false).
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		if(mListTags == null){
			mListTags = new ArrayList<String>();
		}

		if(fragment == null){
			return;
		}

			if(fragment.getTag()!=null){

				mListTags.add(fragment.getTag());
			} else {
				Log.d("onAttachFragment", "fragment.getTag() == 0, fragment je "+fragment.getClass().getSimpleName());

			}

		if(fragment.getTag() == null || tabhost == null){
			return;
		}

		if(fragment.getTag().equals(tabhost.getCurrentTabTag())) {
			notifyActivity(false);
		}

	}

	/**
	 * Opens vehicle selection. Choosing several units is allowed only on the map tab (tag "1") and
	 * when the "zobrazeniViceJednotek" preference is on. The chosen map mode comes back as the
	 * result code in onActivityResult.
	 */
	private void showSelectCarFrag(){
		boolean hasMultiple = ((tabhost.getCurrentTabTag().equals("1")) && SharedSettingsHelper.INSTANCE.getValueBoolean("zobrazeniViceJednotek"));

		Intent selectCarIntent = new Intent(this, ActivityCarSelect.class);
		selectCarIntent.putExtra("hasMultiple", hasMultiple);
		startActivityForResult(selectCarIntent, CAR_SELECT_REQUEST_CODE);
	}

	/**
	 * Writes the static mode fields. lastMapMode keeps the last mode other than NejblizsiJednotka.
	 * Example: Poloha, then NejblizsiJednotka leaves lastMapMode at Poloha and mapMode at
	 * NejblizsiJednotka.
	 */
	public void setMapMode(ZobrazeniMapy mapMode) {
        Log.d("TEST", "TEST - setMapMode with mode "+mapMode);
		if (mapMode != ZobrazeniMapy.NejblizsiJednotka) {
			this.lastMapMode = mapMode;

		}
		this.mapMode = mapMode;

	}

	public ZobrazeniMapy getMapMode() {
		Log.d("ZobrazeniMapy","mapMode: "+this.mapMode);
		return this.mapMode;
	}



	/**
	 * The provider is saved under "mapType" too, so onCreate restores it in the next instance.
	 */
	public void setMapType(int mapType) {
		this.mapType = mapType;
		SharedSettingsHelper.INSTANCE.saveValueInt("mapType", mapType);
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * mapMode is stored before the superclass saves its state, and onCreate reads it back under
	 * the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("mapMode", mapMode);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * A notification tapped while the activity is alive arrives here and is handled with switching
	 * to its unit. "close" is then cleared so that onCreate does not replay the same message from
	 * preferences.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "FCM - onNewIntent");
		super.onNewIntent(intent);
		handleNotification(intent, true);
		SharedSettingsHelper.INSTANCE.saveValueBoolean("close", false);
	}

	/**
	 * Reports notifications open tab index 3, or reload the list when that tab is already shown.
	 * Devices notifications need a "unit" extra; the target vehicle is either made the selected
	 * one (when switchToUnit is true) or only looked up. A successful answer merges the device
	 * states into the vehicle and stores them. A failed answer shows the external device dialog.
	 * Other notification types are ignored.
	 */
	@Override
	public void handleNotification(Intent intent, boolean switchToUnit) {
		Log.d(TAG, "FCM - handleNotification");
		final NotificationType notificationType = NotificationType.get(intent.getIntExtra("type", -1));
		Vozidlo vehicle;
		int unit;
		switch (notificationType) {
			case reports:
				Log.d(TAG, "FCM - handleNotification - reports");
				if (tabhost.getCurrentTab() != 3) {
					tabhost.setCurrentTab(3);
				} else if (getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports) {
					FragReports reports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
					HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), reports);
				}
				break;
			case devices:
				Log.d(TAG, "FCM - handleNotification - devices");

				unit = intent.getIntExtra("unit", -1);
				// Without a unit id nothing is done, and queryType keeps its previous value.
				if (unit == -1) {
					return;
				}
				vehicle = this.vozidlo;
				queryType = (QueryType) intent.getSerializableExtra("queryType");
				boolean succes = intent.getBooleanExtra("succes", false);
				String devices = intent.getStringExtra("devices");
				// Switching moves the selection in VozidloMeta: the old vehicle is deselected, the
				// unit is selected and then read back, and notifyActivity refreshes the header.
				// Without switching, the unit is only loaded for the update and the selection
				// stays.
				if ((vehicle == null || vehicle.ID != unit) && switchToUnit) {
					Vozidlo vybrane = VozidloMeta.getVybraneVozidlo();
					if (vybrane != null)
						VozidloMeta.setSelected(getContentResolver(), vybrane.ID, false);
					VozidloMeta.setSelected(getContentResolver(), unit, true);
					vehicle = VozidloMeta.getVybraneVozidlo();
					notifyActivity(false);
				} else if (vehicle == null || vehicle.ID != unit) {
					vehicle = VozidloMeta.getMapVehicle(getContentResolver(), unit);
				}
				if (succes) {
					Log.d(TAG, "FCM - handleNotification() - succes");
					// The device list from the message is merged into the vehicle's devices; the
					// last argument is true only for a write query. The result is then stored for
					// that vehicle id.
					vehicle.zarizeni = VozidloMeta.parseExterniZarizeni(devices, vehicle.zarizeni, queryType == QueryType.Zapis);

					VozidloMeta.updateExternalState(getContentResolver(), vehicle.ID, vehicle.zarizeni);
					// queryType is cleared so that no later handleMsgFromExternalUnits call shows
					// a dialog for an answer that succeeded.
					queryType = null;
					if (switchToUnit) {
						this.vozidlo = vehicle;
						setActionBarVehicleIcon();
						tabhost.setCurrentTab(0);
						layoutSetupDefault();
						((FragVehicle)getSupportFragmentManager().findFragmentByTag("0")).notifikaceRefresh();
					} else {
						if(tabhost.getCurrentTab() == 0) {
							((FragVehicle)getSupportFragmentManager().findFragmentByTag("0")).notifikaceRefresh();
						}
					}
				} else {
					Log.d(TAG, "FCM - handleNotification() - not succes");
					// For a failed write, the device id and requested state are read from the
					// message; handleMsgFromExternalUnits hands them to the dialog.
					if (queryType == QueryType.Zapis) {
						this.id = VozidloMeta.getiDExterníZarizení(devices);
						this.stav = VozidloMeta.getStavExterníZarizení(devices);
					}
					// The dialog is shown only when switching. Otherwise queryType stays set, and
					// a later handleMsgFromExternalUnits call can still show it.
					if (switchToUnit) {
						handleMsgFromExternalUnits(false);
					}
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Replays a device notification that was stored in preferences while the app was closed. It
	 * runs only when "nostaylogin" is set, and it always switches to the unit. When called from
	 * onCreate, vozidlo is still null, so the selection branch always runs. A success merges and
	 * stores the device states; a failure shows the external device dialog. The "close" flag is
	 * cleared at the end.
	 */
	public void handleNotificationClose() {
		Log.d(TAG, "FCM - handleNotificationClose");
		if(!SharedSettingsHelper.INSTANCE.getValueBoolean("nostaylogin")) {
			return;
		} else {
			int unit = SharedSettingsHelper.INSTANCE.getValueInt("unit");
			boolean succes = SharedSettingsHelper.INSTANCE.getValueBoolean("succes");
			String devices = SharedSettingsHelper.INSTANCE.getValueString("processDevicesMessage");
			// The query type is stored as an int and turned back into a QueryType here.
			queryType = QueryType.getType(SharedSettingsHelper.INSTANCE.getValueInt("type"));
			Vozidlo vehicle = this.vozidlo;
			if ((vehicle == null || vehicle.ID != unit)) {
				Vozidlo vybrane = VozidloMeta.getVybraneVozidlo();
				if (vybrane != null)
					VozidloMeta.setSelected(getContentResolver(), vybrane.ID, false);
				VozidloMeta.setSelected(getContentResolver(), unit, true);
				vehicle = VozidloMeta.getVybraneVozidlo();
				this.vozidlo = vehicle;
				setActionBarVehicleIcon();
				notifyActivity(false);
			}
			if (succes) {
				vehicle.zarizeni = VozidloMeta.parseExterniZarizeni(devices, vehicle.zarizeni, queryType == QueryType.Zapis);

				VozidloMeta.updateExternalState(getContentResolver(), vehicle.ID, vehicle.zarizeni);
				queryType = null;
			} else {

				if (queryType == QueryType.Zapis) {
					this.id = VozidloMeta.getiDExterníZarizení(devices);
					this.stav = VozidloMeta.getStavExterníZarizení(devices);
				}
				handleMsgFromExternalUnits(false);
			}
			SharedSettingsHelper.INSTANCE.saveValueBoolean("close", false);
		}
	}

	/**
	 * Registers the report receiver and then takes one of two paths. A normal resume refreshes the
	 * unread count, the report list and the selected vehicle. A relaunch (isLaunched set) logs in
	 * again with stored credentials or sends the user to the login screen. In both cases the
	 * periodic lock refresh is scheduled.
	 */
	@Override
	public void onResume(){
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(getPackageName() + ".NEW_REPORT_RECEIVED");

		reportReceiver = new ReportBroadcastReceiver();

		registerReceiver(reportReceiver, intentFilter);

		Log.d(TAG, "FCM - onResume()");
		if (!SharedSettingsHelper.INSTANCE.isLaunched()) {
			// The stored count is applied here only when it is larger. Example: stored 5 and field
			// 3 gives 5 and a redrawn badge; stored 0 and field 3 keeps 3. Lower values arrive
			// through setUnreadCount instead.
			if (SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") > unreadCount) {
				unreadCount = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav");
				displayUnreadCount();
			}

			Log.d(TAG, "FCM - onResume() !SharedSettingsHelper.INSTANCE.isLaunched()");

			Log.d(TAG, "FCM - onResume unread count: " + unreadCount);
			if(tabhost != null) {
				// On the reports tab with unread reports stored, the list is reloaded so that new
				// reports appear.
				if(tabhost.getCurrentTab() == 3 && SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") > 0 && (getSupportFragmentManager().findFragmentByTag("3")) instanceof FragReports) {
					FragReports reports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
					HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), reports);
				}
			}

			// The non-short-circuit & reads both flags, and the result equals &&. ONLYLOGIN ends
			// up false here and true in the other branch.
			if (SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this) & SharedSettingsHelper.INSTANCE
					.getValueBoolean("checkedState", this)) {
				Log.d(TAG, "FCM - onResume() if");

				vozidlo = VozidloMeta.getVybraneVozidlo();

				setActionBarVehicleIcon();
				checkPlayServices();

				SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, false);
			} else {
				Log.d(TAG, "FCM - onResume() else");
				this.vozidlo = VozidloMeta.getVybraneVozidlo();
				if(this.vozidlo == null) {
					Log.d("VozidloIcon", "je null");
				} else {
					if (this.vozidlo.posledniPozice == null) {
						Log.d("VozidloIcon", "vozidlo neni null, ale posledniPozice je null");
					} else {
						Log.d("VozidloIcon", "vozidlo neni null, ani posledniPozice neni null");
					}
				}
				setActionBarVehicleIcon();
				checkPlayServices();

				SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, true);
			}
		} else {

			// A relaunch with a stored login and LOGIN set logs in silently; any other relaunch
			// goes to the login screen.
			if(SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)&SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)) {
				// The launched flag is cleared first so that the next resume takes the normal
				// branch.
				SharedSettingsHelper.INSTANCE.setLaunched(false);
				Log.d(TAG, "FCM - onResume() !SharedSettingsHelper.INSTANCE.isLaunched() else vetev");

				DialogHelper.INSTANCE.changeMessage(R.string.logingIn, getSupportFragmentManager());
				// Login payload built from the stored user name and password. Version 4 and
				// application type 0 are fixed, and the token is the stored registration id (the
				// same key as REG_ID). The answer arrives in onResponse under the login type.
				JSONObject request = new JSONObject();
				try {
					request.put("jmeno", SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
					request.put("heslo", SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
					request.put("verze_aplikace", 4);
					request.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
					request.put("typ_aplikace", 0);

					NetworkUtils.INSTANCE.makeRequest(request, this, KJPDARequestType.login);
				} catch (JSONException e) {
					Log.e(TAG, "onResume: ", e);
				}
				// Every selected vehicle is deselected before the selected vehicle is read back
				// for the header.
				final SparseBooleanArray selection = VozidloMeta.getIdsSelection(getContentResolver());

				for (int i = 0; i < selection.size(); i++) {
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(), selection.keyAt(i), false);
				}



				this.vozidlo = VozidloMeta.getVybraneVozidlo();
				if(this.vozidlo == null) {
					Log.d("VozidloIcon", "je null");
				} else {
					if (this.vozidlo.posledniPozice == null) {
						Log.d("VozidloIcon", "vozidlo neni null, ale posledniPozice je null");
					} else {
						Log.d("VozidloIcon", "vozidlo neni null, ani posledniPozice neni null");
					}
				}
				setActionBarVehicleIcon();
				checkPlayServices();


				SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, true);

			} else {
				// Without a stored login the user has to log in manually, so this activity is
				// replaced by the login screen.
				SharedSettingsHelper.INSTANCE.setLaunched(false);
				Intent i = new Intent(this, ActivityLogin.class);



				startActivity(i);
				finish();
			}
		}


		// The first lock refresh is due 60 seconds after each resume. Each lock response posts the
		// next one, and onPause removes the pending one.
		zamekHandler.postDelayed(zamekRunnable, ZAMEK_REFRESH_TIME);
	}


	/**
	 * Created on the main thread with the activity; it runs the lock refresh timer.
	 */
	Handler zamekHandler = new Handler();
	/**
	 * Interval, po kterem dochazi k osvezeni zamku vybraneho vozidla
	 */
	private static final long ZAMEK_REFRESH_TIME = 60 * 1000;
	/**
	 * Requests the lock state of the selected vehicle. When vozidlo is null no request is made,
	 * and since only the response posts the next run, the timer stops until the next resume or
	 * lock response.
	 */
	Runnable zamekRunnable = new Runnable() {
		@Override
		public void run() {
			if(vozidlo != null)
			{
				vozidlo.getAlertZamekVozidla(ActivityTabHost.this, ActivityTabHost.this, KJPDARequestType.alertZamekVozidla);
				Log.d(TAG,"Refresh zamek vozidla");
			}
		}
	};

	/**
	 * Positions the traffic container and brings it to the front. Fullscreen fills the parent.
	 * Otherwise it sits between the header and the tabs with a top margin of -16 dp, converted as
	 * densityDpi / 160 * -16. Example: 480 dpi gives 3 * -16 = -48 px. Nothing happens when the
	 * container is missing.
	 */
	public void changeTrafficMap(boolean fullscreen) {
		Log.d("ActivityTabHost","changeTrafficMap");
		View traffic = findViewById(R.id.trafficContent);

		if(traffic != null) {
			LayoutParams lp = (LayoutParams)traffic.getLayoutParams();
			if (fullscreen) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
				lp.addRule(RelativeLayout.BELOW, R.id.header);
				float logicalDensity = getResources().getDisplayMetrics().densityDpi;
				final int px = (int) (logicalDensity / 160f * -16f);
				lp.topMargin=px;
			}
			traffic.setLayoutParams(lp);
			traffic.bringToFront();
		}
	}

	/**
	 * Only makes the traffic container invisible; its layout and fragment stay, and startTraffic
	 * shows it again.
	 */
	public void hideTrafficMap(boolean temporary) {
		Log.d("ActivityTabHost","hideTrafficMap");
		View traffic = findViewById(R.id.trafficContent);
		if(traffic != null) {
			traffic.setVisibility(View.INVISIBLE);

		}
	}
	
	/**
	 * Lays out the map area and the search bar, but only when the map content, traffic container,
	 * search bar and header all exist. Fullscreen makes the map fill the parent and puts the
	 * search bar at the top. Otherwise the map sits between the car selector and the tabs with a
	 * -27 dp overlap, and the search bar moves 40 dp down. Example: at 320 dpi the factor is 2,
	 * giving -54 px and 80 px. The search bar is brought to the front last, so it ends up above
	 * everything else.
	 */
	public void changeMap(boolean fullscreen) {
		Log.d("ActivityTabHost", "changeMap");
		View mapContent = findViewById(android.R.id.tabcontent);
		View traffic = findViewById(R.id.trafficContent);
		View searchView = findViewById(R.id.searchView);
		View header = findViewById(R.id.header);
		if (searchView != null) {
			if (mapContent != null) {
				if (header != null) {
					if (traffic != null) {
						LayoutParams lp = (LayoutParams) searchView.getLayoutParams();
						if (fullscreen) {
							mapContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							mapContent.bringToFront();
							lp.topMargin = 0;
						} else {
							LayoutParams contentLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							contentLp.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
							contentLp.addRule(RelativeLayout.BELOW, R.id.carSelectContainer);
							float logicalDensity = getResources().getDisplayMetrics().densityDpi;
							final int px = (int) (logicalDensity / 160f * -27f);
							contentLp.topMargin = px;
							mapContent.setLayoutParams(contentLp);
							if (findViewById(R.id.carSelectContainer) != null) {
								findViewById(R.id.carSelectContainer).bringToFront();
							}
							lp.topMargin = (int) (logicalDensity / 160f * 40f);

							traffic.bringToFront();
							header.bringToFront();

						}
						searchView.setLayoutParams(lp);
						searchView.bringToFront();
					}
				}
			}
		}
	}

	/**
	 * A result from vehicle selection that is not RESULT_CANCELED is read as the ordinal of the
	 * chosen ZobrazeniMapy. RESULT_CANCELED is 0, so ActivityCarSelect has to return ordinals from
	 * 1 up. The map is marked as chosen and the current tab is told about the change.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CAR_SELECT_REQUEST_CODE){
			if(resultCode!=RESULT_CANCELED) {
				orientationDataFragment.setMapChosen(true);
				setMapMode(ZobrazeniMapy.values()[resultCode]);
				notifyActivity(true);
			}
		}
	}
	
	/**
	 * Makes the header follow the vehicle selected in VozidloMeta. The id of the current vehicle
	 * is saved so that, when nothing is selected, the last known vehicle is selected again.
	 * Example: after recreation vozidlo is null, "saveVozidloID" holds 42, and with no selection
	 * unit 42 becomes selected. If there is still no vehicle the user is logged out. Otherwise the
	 * lock state, and a missing last position, are requested.
	 */
	public void notifyActivity(boolean zobrazenaMapa) {
		int idVehicle;
		if(vozidlo!=null) {

			idVehicle = vozidlo.ID;
			SharedSettingsHelper.INSTANCE.saveValueInt("saveVozidloID", idVehicle);
		} else {
			idVehicle = SharedSettingsHelper.INSTANCE.getValueInt("saveVozidloID");

		}

		Log.d("idVehicle","idVehicle: "+idVehicle);
		Log.d("Tachometr","VozidloMeta.getVybraneVozidlo");
		Log.d(TAG, "notifyActivity");
		if (VozidloMeta.getVybraneVozidlo() == null) {
			VozidloMeta.setSelected(getContentResolver(), idVehicle, true);
			this.vozidlo = VozidloMeta.getVybraneVozidlo();
			setActionBarVehicleIcon();
		} else {
			this.vozidlo = VozidloMeta.getVybraneVozidlo();
			setActionBarVehicleIcon();
		}
		if (this.vozidlo == null) {
			odhlasit(true);
		}
		if (this.vozidlo != null) {
			this.vozidlo.getAlertZamekVozidla(this, this, KJPDARequestType.alertZamekVozidla);
			if(this.vozidlo.posledniPozice == null) {
				this.vozidlo.getPosledniPozice(getSupportFragmentManager(), this, false);
				Log.d("ActivityTabHost", "notifyActivity - getPosledniPozice");
			}
		}
		refreshCarSelect();
		// With zobrazenaMapa true, the fragment of the current tab is notified through
		// TabHostListener after the header has been refreshed.
		if(zobrazenaMapa) {
			TabHostListener listener = ((TabHostListener)getSupportFragmentManager().findFragmentByTag(this.tabhost.getCurrentTabTag()));
			if (listener != null) {

				listener.onUnitChanged();
			}
		}
	}

	/**
	 * The traffic overlay and the car selector swap visibility; stopTraffic reverses this.
	 */
	public void startTraffic() {
		Log.d("ActivityTabHost","startTraffic");
		if(findViewById(R.id.trafficContent)!=null){
			findViewById(R.id.trafficContent).setVisibility(View.VISIBLE);
		}
		if(findViewById(R.id.carSelectContainer)!= null) {
			findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
		}
	}

	public void stopTraffic() {
		Log.d("ActivityTabHost","stopTraffic");
		if(findViewById(R.id.trafficContent)!=null){
			findViewById(R.id.trafficContent).setVisibility(View.INVISIBLE);
		}
		if(findViewById(R.id.carSelectContainer)!= null){
			findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the search bar in place of the car selector, clears and focuses the text, and routes
	 * its keys and the cancel button to this activity. The soft keyboard is requested 50 ms later
	 * through the edit's message queue, after the focus request.
	 */
	public void startSearch() {
		Log.d("ActivityTabHost","startSearch");

		View searchView = findViewById(R.id.searchView);

		if (searchView != null) {
			searchView.setVisibility(View.VISIBLE);
			if (findViewById(R.id.carSelectContainer) != null) {
				findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
			}
			if(findViewById(R.id.searchCancel) != null){
				findViewById(R.id.searchCancel).setOnClickListener(this);
			}
			searchEdit = (EditText) searchView.findViewById(R.id.searchEdit);
			if (searchEdit != null) {
				searchEdit.setText(null);
				searchEdit.requestFocus();
				searchEdit.setOnKeyListener(this);
				searchEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 50);
			}
		}
	}
	
	/**
	 * Runs when the header has no car selector, or when search is active (searchEdit known and car
	 * selector not visible). It clears the text and hides the keyboard but leaves the search bar
	 * shown. The cancel button calls it.
	 */
	public void stopWrite(){
		if(findViewById(R.id.carSelectContainer) == null || (searchEdit != null && findViewById(R.id.carSelectContainer).getVisibility() != View.VISIBLE)) {
			View searchView = findViewById(R.id.searchView);
			if (searchView != null) {

				searchEdit = (EditText) searchView.findViewById(R.id.searchEdit);
				if (searchEdit != null) {
					searchEdit.setText(null);
					searchEdit.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				}
			}
		}
	}
	
	/**
	 * Same guard as stopWrite. It hides the search bar, shows the car selector again and hides the
	 * keyboard. onTabChanged calls it on every switch to a tab other than the map.
	 */
	public void stopSearch() {
		if(findViewById(R.id.carSelectContainer) == null || (searchEdit != null && findViewById(R.id.carSelectContainer).getVisibility() != View.VISIBLE)) {
			View searchView = findViewById(R.id.searchView);
			if (searchView != null) {
				searchView.setVisibility(View.INVISIBLE);
				if (findViewById(R.id.carSelectContainer) != null) {
					findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);
				}
				searchEdit = (EditText) searchView.findViewById(R.id.searchEdit);
				if (searchEdit != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				}
				if(tabhost != null) {
					getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
				}
			}
		}
	}
	
	/**
	 * Handlovani zmeny stavu externiho zarizeni
	 * (zobrazeni vysledku zmeny / odesilani zmeny)
	 * pri externim prikazu z notifikace
	 * 
	 * Handle changes in state of External device
	 * (displaing result of changes / sending order)
	 * in external command from notification
	 * 
	 * @param cancelNotification whether the notification should be cancelled
	 */
	public void handleMsgFromExternalUnits(boolean cancelNotification) {
		
		// A null queryType means there is nothing pending, which includes an answer the
		// notification handler already marked as successful.
		if (queryType == null) {
			return;
		}
		
		if(cancelNotification){
			//After receiving answer, we can cancel our notification.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NotificationHelper.DEVICES_NOTIFICATION_ID);
		}
		
		
		// An update query opens the dialog with no device (-1, false); a write query passes the
		// stored device id and state. Other query types show nothing.
		switch(queryType){
		case Aktualizace:
			FragExternalDialog.newInstance(queryType, -1, false).show(getSupportFragmentManager(), "externalGPRSDialog");
			break;
		case Zapis:
			FragExternalDialog.newInstance(queryType, id, stav).show(getSupportFragmentManager(), "externalGPRSDialog");
			break;
		}
		// Cleared so the same pending query cannot open a second dialog.
		queryType = null;
	}
	
	/**
	 * Fills the header car selector from vozidlo: name, licence plate and state image. The lock
	 * button is hidden when the lock is unavailable; otherwise it shows the locked or unlocked
	 * icon. With no vehicle the header is left as it is.
	 */
	private void refreshCarSelect(){
		if(vozidlo!=null) {
			TextView name = (TextView) findViewById(R.id.carselectUnitName);
			if (name != null) {
				name.setText(vozidlo.Nazev);
			}
			TextView spz = (TextView) findViewById(R.id.carselectUnitSPZ);
			if (spz != null) {
				spz.setText(vozidlo.Spz);
			}
			ImageView stateImg = (ImageView) findViewById(R.id.carselectUnitState);
			if (stateImg != null) {
				stateImg.setImageResource(vozidlo.getDrawableBigState());
			}
			ImageButton stateLockBtn;
			switch (vozidlo.StavZamceno) {
				case Nedostupne:
					if (findViewById(R.id.carselectLockBtn) != null) {
						findViewById(R.id.carselectLockBtn).setVisibility(View.GONE);
					}
					break;
				case Uzamceno:
				case Odemceno:
					stateLockBtn = (ImageButton) findViewById(R.id.carselectLockBtn);
					if (stateLockBtn != null) {
						stateLockBtn.setVisibility(View.VISIBLE);
						stateLockBtn.setImageResource(vozidlo.StavZamceno == Vozidlo.StavZamkuVozidla.Odemceno ? R.drawable.header_carselect_unlocked : R.drawable.header_carselect_locked);
					}
					break;
			}
		}
	}
	
	/**
	 * The progress dialog is held by the DialogHelper singleton, so it is dismissed here before
	 * the activity goes away.
	 */
	@Override
	protected void onDestroy(){
		DialogHelper.INSTANCE.dismissProgressDialog();
		super.onDestroy();
	}
	
	/**
	 * Inflates one tab indicator sized to an equal share of the screen width. The tab count is 5
	 * with the reports panel and 4 without. Example: 1080 px wide with reports gives 216 px per
	 * tab. The height is 72 passed through KJPda.convertToDp.
	 */
	private View createTabView(int layout, int icon, boolean stripVisible){
		LayoutInflater layoutInflater = LayoutInflater.from(ActivityTabHost.this);
		FrameLayout tabcont = tabhost.getTabContentView();

		RelativeLayout tabView = (RelativeLayout)layoutInflater.inflate(layout, tabcont, false);
		int tabs = SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni") ? 5 : 4;
		int width =  getResources().getDisplayMetrics().widthPixels/tabs;
		tabView.setLayoutParams(new RelativeLayout.LayoutParams(width, KJPda.convertToDp(72f)));
		final ImageView tabImage = (ImageView)tabView.findViewById(R.id.tabImage);
		if(tabImage!=null) {
			tabImage.setImageResource(icon);
		}
		final ImageView tabStrip = (ImageView)tabView.findViewById(R.id.tabStrip);
		if(tabStrip!=null){
			tabStrip.setVisibility(stripVisible ? View.VISIBLE : View.INVISIBLE);
		}
		return tabView;
	}
	
	/**
	 * LOGIN is cleared first so that this activity no longer treats the user as logged in on the
	 * next create or resume. The logout request is sent with a null listener, so its answer is not
	 * handled here. ukoncit selects odhlasitUkoncit instead of odhlasit. The login screen then
	 * replaces this activity.
	 */
	public void odhlasit(boolean ukoncit){
		GAHelper.sendAction(GAAction.Odhlaseni);
		Log.d("GAHelper","GAAction.Odhlaseni");

		SharedSettingsHelper.INSTANCE.saveValueBoolean(LOGIN, false);

		Log.d(null, "odhlaseni");

		try {
			NetworkUtils.INSTANCE.makeRequest(new JSONObject(), null, ukoncit ? KJPDARequestType.odhlasitUkoncit : KJPDARequestType.odhlasit);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this, ActivityLogin.class);
		startActivity(i);
		finish();

	}
	
	/**
	 * Without a stored login, back needs two presses within 2 seconds. The first shows a toast and
	 * arms the end flag, and a delayed task disarms it after 2000 ms; the second logs out. With a
	 * stored login, back only finishes the activity and keeps the login.
	 */
	@Override
	public void onBackPressed() {
		if(!SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)){
			if (end) {
				t.cancel();
				end = false;
				odhlasit(true);

			} else {
				t = Toast.makeText(this, R.string.onceMoreEnd, Toast.LENGTH_SHORT);
				t.show();
				end = true;
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						end = false;

					}
				}, 2000);
			}
		} else {
			finish();
		}
	}

	/**
	 * Handles answers from the app server by request type. Several cases chain the next request:
	 * login leads to report access, report access builds the tabs and initializes reports,
	 * initialization loads reports, and loading asks for the unread count.
	 */
	@Override
	public void onResponse(JSONObject result, KJPDARequestType type) {

		switch (type) {
			case login:
				Log.d("FCM", "login response: " + result);
				CallPrihlaseniResult prihlaseniVysledek = NetworkUtils.INSTANCE.parse(result, CallPrihlaseniResult.class);
				// An OK login checks ValidniHeslo, which counts as valid when the key is missing.
				// Valid passwords move on to the report access request and return early, so the
				// progress dialog stays up. An invalid password opens the password change screen.
				// Every failure except AplikaceNedostupna shows a toast and goes back to the login
				// screen; AplikaceNedostupna only closes the dialog.
				switch (PrihlaseniVysledek.get(prihlaseniVysledek.PrihlaseniVysledek)) {

					case OK:
						boolean validnihesla = true;
						try {
							validnihesla = result.getBoolean("ValidniHeslo");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (validnihesla) {
							HlaseniMetody.overPristupHlaseni(getSupportFragmentManager(), this);
						} else {
							Intent i = new Intent(this, ActivityPassChange.class);
							startActivity(i);
							finish();
						}
						return;

					// A wrong password and a communication error both show the same bad password
					// message.
					case SpatneHeslo:
					case KomunikacniChyba:
						String badPassword = getResources().getString(R.string.badPassword);
						String message = String.format("%s: %s", getResources().getString(R.string.loginError), badPassword);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						Intent i;
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
					case UzivatelBlokovan:
						String userBlocked = getResources().getString(R.string.loginUserBlocked);
						String message2 = String.format("%s: %s", getResources().getString(R.string.loginError), userBlocked);
						Toast.makeText(context, message2, Toast.LENGTH_SHORT).show();
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
					case AplikaceNedostupna:
						break;
					case FirmaBlokovana:
						String firmBlocked = getResources().getString(R.string.loginFirmBlocked);
						String message3 = String.format("%s: %s", getResources().getString(R.string.loginError), firmBlocked);
						Toast.makeText(context, message3, Toast.LENGTH_SHORT).show();
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
					case ZadnyTarifRozsireni:
						String noTarifRozsireni = getResources().getString(R.string.error_missing_permissions);
						String message6 = String.format("%s: %s", getResources().getString(R.string.loginError), noTarifRozsireni);
						Toast.makeText(context, message6, Toast.LENGTH_SHORT).show();
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
					case ZadnyTarif:
						String userNoTarif = getResources().getString(R.string.loginUserNoTarif);
						String message4 = String.format("%s: %s", getResources().getString(R.string.loginError), userNoTarif);
						Toast.makeText(context, message4, Toast.LENGTH_SHORT).show();
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
					default:
						String another = getResources().getString(R.string.error_other);
						String message5 = String.format("%s: %s", getResources().getString(R.string.loginError), another);
						Toast.makeText(context, message5, Toast.LENGTH_SHORT).show();
						i = new Intent(this, ActivityLogin.class);
						startActivity(i);
						finish();
						break;
				}
				DialogHelper.INSTANCE.dismissProgressDialog();
				break;
			case stavExternichZarizeni:
			case nastavExterniZarizeni:
				// Status 0 means the external device request went through and the dialog closes;
				// any other status is shown as a connection error.
				if (NetworkUtils.INSTANCE.parse(result, CallRoot.class).Status == 0) {
					DialogHelper.INSTANCE.dismissProgressDialog();
				}else {
					onVolleyError(null);
				}
				break;
			case alertZamekVozidla:
			case alertZamekVozidlaRefresh:
				// The pending refresh is removed before the new one is posted, so a manual refresh
				// and the timer never stack. Refreshes stay 60 seconds apart.
				zamekHandler.removeCallbacks(zamekRunnable);
				zamekHandler.postDelayed(zamekRunnable, ZAMEK_REFRESH_TIME);
				SharedSettingsHelper.INSTANCE.saveValueBoolean("reaut", true);

				CallVratAlertZamekVozidla volani = NetworkUtils.INSTANCE.parse(result, CallVratAlertZamekVozidla.class);
				// The reported state goes into Zamceno, and setStavUzamceno turns it into the
				// StavZamceno value that refreshCarSelect shows. Only the refresh variant, which
				// follows a lock toggle, closes the dialog.
				if(volani != null) {
					vozidlo.Zamceno = volani.Stav;
				}
				vozidlo.setStavUzamceno();
				refreshCarSelect();
				if (type == KJPDARequestType.alertZamekVozidlaRefresh) {
					DialogHelper.INSTANCE.dismissProgressDialog();
				}
				break;
			// After a successful lock toggle the state is read again as alertZamekVozidlaRefresh,
			// so the dialog closes when that answer arrives. A failed toggle closes it at once.
			case setAlertZamekVozidla:
				CallRoot root = NetworkUtils.INSTANCE.parse(result, CallRoot.class);
				if(root.Status == 0) {
					vozidlo.getAlertZamekVozidla(this, this, KJPDARequestType.alertZamekVozidlaRefresh);
				} else {
					DialogHelper.INSTANCE.dismissProgressDialog();
				}
				break;
			// The last position is stored on the selected vehicle and the header icon is redrawn
			// with it.
			case posledniPozice:
				Log.d("ActivityTabHost", "getPosledniPozice response: " + result);
				CallPoziceResult posledniPozice = NetworkUtils.INSTANCE.parse(result, CallPoziceResult.class);
				Log.d("ActivityTabHost", "onResponse - posledniPozice");
				if (posledniPozice != null) {
					Log.d("ActivityTabHost", "onResponse - posledniPozice ulozeno ve vozidlo.posledniPozice");
					this.vozidlo.posledniPozice = posledniPozice.Pozice;
				}
				setActionBarVehicleIcon();
				break;
            // The icon arrives as a JSON array of ints, narrowed to bytes by the cast (200 becomes
            // -56), and is stored for the vehicle. Layer 3 of the header LayerDrawable is replaced
            // by this icon, scaled to the drawable's intrinsic size. The other five layers are
            // reused, so the header image has to be a LayerDrawable with at least six layers.
            case ikona:

				try {
					JSONArray ikona = result.getJSONArray("Data");
					byte[] ikonaByte = new byte[ikona.length()];
					for (int i = 0; i < ikona.length(); i++) {
						ikonaByte[i] = (byte) ikona.getInt(i);
					}
					this.vozidlo.IkonaData = ikonaByte;
					VozidloMeta.setIkonaData(getContentResolver(), vozidlo.ID, vozidlo.IkonaData);
					LayerDrawable layers = (LayerDrawable) imgVozidlo.getDrawable();
					int width = layers.getIntrinsicWidth();
					int height = layers.getIntrinsicHeight();
					Drawable firstItem = layers.getDrawable(0);
					Drawable secondItem = layers.getDrawable(1);
					Drawable thirdItem = layers.getDrawable(2);
					Drawable fourthItem = Utils.getIcon(this, vozidlo.IkonaData, width, height);
					Drawable fifthItem = layers.getDrawable(4);
					Drawable sixthItem = layers.getDrawable(5);

					Drawable[] arrayDrawable = {firstItem, secondItem, thirdItem, fourthItem, fifthItem, sixthItem};

					LayerDrawable newlayers = new LayerDrawable(arrayDrawable);
					imgVozidlo.setImageDrawable(newlayers);

				} catch (JSONException e) {
					Log.e("ArrayInt", "error", e);
				}
				break;
				// PanelHlaseni stays false when missing. It is saved before setTabhost because
				// setTabhost and createTabView read that flag to decide whether the reports tab
				// exists and how wide each tab is.
				case overPristupHlaseni:
					Log.i(TAG, "FCM - overPristupHlaseni response: " + result.toString());
					boolean panelHlaseni = false;
					try {
						panelHlaseni = result.getBoolean("PanelHlaseni");
						Log.d("HlaseniMetody", String.valueOf(panelHlaseni));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					SharedSettingsHelper.INSTANCE.saveValueBoolean("panelHlaseni", panelHlaseni);

					setTabhost();
					if (panelHlaseni) {
						HlaseniMetody.inicializaceHlaseni(getSupportFragmentManager(), this);
	                }
					break;
				// Stores the report access flags; chat access is always saved as false. A missing
				// key throws and skips the remaining flags, but those already saved stay saved.
				// Loading the reports follows either way.
				case hlaseniInicializace:
					Log.i(TAG, "FCM - hlaseniInicializace response: " + result.toString());

					try {
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupAlerty", result.getBoolean("PristupAlerty"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupCT", result.getBoolean("PristupCT"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupChat", false);
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupSchvalovani", result.getBoolean("PristupSchvalovani"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupServisniIntervaly", result.getBoolean("PristupServisniIntervaly"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupAutopujcovna", result.getBoolean("PristupAutopujcovna"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupUpozorneniAplikace", result.getBoolean("PristupUpozorneniAplikace"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupNovinky", result.getBoolean("PristupNovinky"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupNevygenerovaneReporty", result.getBoolean("PristupNevygenerovaneReporty"));
						SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupUpozorneni", result.getBoolean("PristupUpozorneni"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
					HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), this);
					break;
				// SaveTask stores the report list through the content resolver. The unread count
				// request goes out right away, not from onSaveTaskEnd.
				case hlaseniNacist:
					Log.i(TAG, "FCM - hlaseniNacist response: " + result.toString());
					new SaveTask(context.getContentResolver(), this, SaveTask.SaveTaskType.seznamHlaseni).execute(result);
					HlaseniMetody.hlaseniPocetNeprectenychZprav(getSupportFragmentManager(), this);
					break;
				// Stav carries the unread count, which setUnreadCount stores and shows on the
				// badge.
				case hlaseniPocetNeprectenychZprav:
					Log.d(TAG, "FCM - hlaseniPocetNeprectenychZprav response: " + result.toString());
					try {
						setUnreadCount(result.getInt("Stav"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case hlaseniAktualizovatPrectene:
					Log.d(TAG, "FCM - hlaseniAktualizovatPrectene response: " + result.toString());
					break;
			}
	}

	/**
	 * The cancel button only clears the search text. The lock button toggles the lock alarm of the
	 * selected vehicle. The header area, car icon and arrow all open vehicle selection.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.searchCancel:
			stopWrite();
			break;
		case R.id.carselectLockBtn:
			vozidlo.setAlertZamekVozidla(getSupportFragmentManager(), this);
			break;
		case R.id.headerTouchArea:
		case R.id.icon_car:
		case R.id.carselectArrow:
			showSelectCarFrag();
			break;
		}
	}
	
	/**
	 * Redraws the header icon for the current vehicle through Utils, passing this activity both as
	 * the context and as the last argument.
	 */
	public void setActionBarVehicleIcon(){
		Utils.setActionBarVehicleIcon(this, this.imgVozidlo, vozidlo, this);
        Log.d("LastPosition","setVehicleIcon");
	}

	/**
	 * Tab tags are numeric strings, so Integer.valueOf works on every tag built in setTabhost.
	 * Leaving the map closes search. Every tab change turns off the traffic flag and removes a
	 * FragTraffic from the traffic container, after hiding its content.
	 */
	@Override
	public void onTabChanged(String tabId) {
		if((Integer.valueOf(tabId)) != 1) {
			stopSearch();
		}
		Log.d(TAG, "onTabChanged tag = "+tabId);
		SharedSettingsHelper.INSTANCE.saveValueBoolean("isTrafficMap", false);
		Fragment traffic = getSupportFragmentManager().findFragmentById(R.id.trafficContent);
		if(traffic!=null){
			if(traffic instanceof FragTraffic){
				Log.d("showUseky","traffic != null && traffic instanceof FragTraffic");
				((FragTraffic) traffic).hideAll();
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.remove(traffic);
				t.commit();
				stopTraffic();
			}
		}
	}

	/**
	 * Only Enter on key down starts the search. Returning false lets the key event continue to the
	 * default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	getSearchedCar();
	    	return false;
	    }
	    return false;
	}
	
	/**
	 * Non-empty text is URL-encoded as UTF-8, placed into the searchAddressServerURL format and
	 * sent as a position request, with this activity handling both the answer and the error
	 * ("Praha 1" becomes "Praha+1"). Empty text just refreshes in Poloha or NejblizsiJednotka
	 * mode. The progress dialog is dismissed after 5 seconds in every case.
	 */
	public void getSearchedCar(){
		try {
			if(!searchEdit.getText().toString().equals("")){
				DialogHelper.INSTANCE.changeMessage(R.string.downloadingNeaerestUnit, getSupportFragmentManager());
				
				String toSearch = URLEncoder.encode(searchEdit.getText().toString(), "utf-8");
				String url = String.format(getResources().getString(R.string.searchAddressServerURL), toSearch);
				 
				NetworkUtils.INSTANCE.makePositionRequest(url, this, this);
			} else {
				switch (mapMode) {
				case Poloha:
					notifyActivity(true);
					break;
				case NejblizsiJednotka:
					notifyActivity(true);
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("Nejblizsi jednotka", "error", e);
		}
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DialogHelper.INSTANCE.dismissProgressDialog();
			}
		}, 5000);
	}

	/**
	 * Address lookup failures, and the error cases of the position answer, end here with the
	 * location download error alert.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.errorDownloadingLocationToPosition, this);
	}

	/**
	 * Returns true only when Play Services report SUCCESS. A recoverable problem shows the
	 * platform dialog with request code 9000. Any other problem finishes the activity. Both
	 * failure cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Expects a "response" object holding an "error" code and a "results" array. Only the first
	 * result's "pos" lat and lon are used, to ask for the nearest unit around that point. The map
	 * fragment under tag "1" receives the answer, so it has to implement KJPDAListener. A non-zero
	 * code, an empty array or a missing key all lead to the error alert.
	 */
	@Override
	public void onResponse(JSONObject position) {
		if (position != null) {
			DialogHelper.INSTANCE.dismissProgressDialog();
			Log.d(TAG, "Position response: " + position.toString());
			try {
				JSONObject response = position.getJSONObject("response");
				int status = response.getInt("error");
				if (status != 0) {
					Log.e(TAG, "Position response error: " + response.getInt("error") + " - " + response.getString("errormessage"));
					onErrorResponse(null);
				} else {

					JSONArray results = response.getJSONArray("results");
					JSONObject obj = results.getJSONObject(0);
					JSONObject pos = obj.getJSONObject("pos");
					Double lat = pos.getDouble("lat");
					Double lon = pos.getDouble("lon");

					Pozice.getNejblizsiJednotkaOkoliBodu(getSupportFragmentManager(), lat, lon, (KJPDARequest.KJPDAListener) getSupportFragmentManager().findFragmentByTag("1"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onErrorResponse(null);
			}
		} else {
			onErrorResponse(null);
		}
	}

	/**
	 * Gets the current FCM registration ID for application, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
		final String registrationId = SharedSettingsHelper.INSTANCE.getValueString(REG_ID);
		// An empty stored id returns "" and means no registration exists yet.
		if (registrationId.isEmpty()) {
			Log.v(null, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = SharedSettingsHelper.INSTANCE.getValueInt(APP_VERSION);
		// The stored id is not removed when versions differ; only the returned value is empty.
		// Example: stored version 12 and current 13 gives "".
		int currentVersion = Utils.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(null, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Undoes what onResume set up: the pending lock refresh is removed and the report receiver is
	 * unregistered.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		zamekHandler.removeCallbacks(zamekRunnable);
		unregisterReceiver(reportReceiver);

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	/**
	 * Sends one usage log entry for the selected vehicle with log type 1 and the current map
	 * provider as the value. vozidlo has to be set.
	 */
	public void mapLog() {
		Log.d(TAG, "mapLog()");
		JSONObject json = new JSONObject();
		try {
			json.put("session_id", Utils.getSessionId(this));
			json.put("vozidlo_id", this.vozidlo.ID);
			json.put("log_typ", 1);
			json.put("hodnota", this.mapType);

			NetworkUtils.INSTANCE.makeRequest(json, this, KJPDARequestType.log);
		} catch (JSONException e) {
			Log.e(TAG, "mapLog(): ", e);
		}
	}

	/**
	 * Sends one log entry per vehicle id, each with its own request; an empty array sends nothing.
	 */
	public void mapLog(final int[] vehicleIds) {

		for(int id : vehicleIds) {
			Log.d(TAG, "mapLog()");

			JSONObject json = new JSONObject();
			try {
				json.put("session_id", Utils.getSessionId(this));
				json.put("vozidlo_id", id);
				json.put("log_typ", 1);
				json.put("hodnota", this.mapType);

				NetworkUtils.INSTANCE.makeRequest(json, this, KJPDARequestType.log);
			} catch (JSONException e) {
				Log.e(TAG, "mapLog(): ", e);
			}
		}
	}

	/**
	 * Nothing follows a finished save; the unread count request is issued when the report list is
	 * loaded.
	 */
	@Override
	public void onSaveTaskEnd(Object object, SaveTask.SaveTaskType type) {}

	/**
	 * Reacts to the new report broadcast by taking the count stored in preferences. On tab index 3
	 * showing FragReports, the list is reloaded instead of the badge; on any other tab the badge
	 * is redrawn.
	 */
	private class ReportBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "FCM - onReceive");
			unreadCount = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav");
			if(tabhost != null && tabhost.getCurrentTab() == 3){
				if(getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports) {
					FragReports reports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
					HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), reports);
				}
			} else {
				displayUnreadCount();
			}
		}
	}



	/**
	 * The badge is zeroed locally first, then the server is told that the reports were read. Its
	 * answer is only logged in onResponse.
	 */
	public void aktulizovatPrectene() {
		Log.d(TAG, "FCM - aktulizovatPrectene()");
		setUnreadCount(0);
		HlaseniMetody.hlaseniAktualizovatPrectene(getContentResolver(), this);
	}

	/**
	 * The count is kept in the field and in "neprectenychZprav", the key that onResume and the
	 * broadcast receiver read, and then shown on the badge.
	 */
	public void setUnreadCount(int unreadCount) {
		Log.d(TAG, "FCM - Nastaven pocet neprectenych zprav: " + String.valueOf(unreadCount));
		this.unreadCount = unreadCount;
		SharedSettingsHelper.INSTANCE.saveValueInt("neprectenychZprav", unreadCount);
		displayUnreadCount();
	}

	public void displayUnreadCount() {
		// Tab 3 is the reports tab only with the reports panel; the count waits for the tabs.
		if (tabhost == null || !SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni"))
			return;
		// The icon switches to the numbered variant and the count text appears only when the count
		// is above zero. Example: 0 gives the plain icon and hides the text, and 3 shows "3".
		View v = tabhost.getTabWidget().getChildTabViewAt(3);
		ImageView ivIcon = (ImageView) v.findViewById(R.id.tabImage);
		ivIcon.setImageResource(unreadCount>0 ? R.drawable.nav_ico_warning_number : R.drawable.nav_ico_warning );
		TextView cntTab = (TextView) v.findViewById(R.id.unread_messages);
		cntTab.setVisibility(unreadCount>0 ? View.VISIBLE : View.GONE);
		cntTab.setText(String.valueOf(unreadCount));
	}
}
