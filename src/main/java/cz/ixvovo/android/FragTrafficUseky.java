/*
 * Lists roads near the device's last known location, or roads matching a typed name, and opens a
 * traffic map for a tapped road. Lists are fetched one page at a time over the network. Each
 * response is written to a content provider by a SaveTask, and its completion either asks for the
 * next page or, after page maxPage, restarts a CursorLoader that feeds the list adapter. A footer
 * tap raises maxPage and fetches every page again from 0. A road tap fetches the road's sections,
 * then their point definitions, then starts the map activity, while a banner shown 10 seconds
 * after each load marks the listed data as old.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.StringAccentRemover;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for network results, save completions, loader callbacks, list taps,
 * pull-to-refresh and location client events, so every request and save chain below comes back to
 * this object.
 */
public class FragTrafficUseky extends Fragment implements TrafficRequest.TrafficRequestListener, SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Page size sent as PolozekNaStranku in both list requests; with maxPage 2 a refresh asks for
     * up to 3 × 30 = 90 roads.
     */
    private static final int LIMIT_KOMUNIKACI = 30;
    /**
     * Delay in milliseconds (10 s) from a finished load until the old-data banner appears.
     */
    public static final int DATA_TIMEOUT = 10 * 1000;
    private EditText search;
    private FragHeader header;
    private PullToRefreshListView list;
    private View oldData;
    /**
     * isInSearch picks which request a refresh and each following page use: the name search when
     * true, the location query when false.
     */
    private boolean check, isInSearch;
    private KomunikaceAdapter adapter;
    /**
     * actualPage is the page being fetched within a refresh chain, counting from 0; maxPage is the
     * last page the chain fetches, so a refresh asks for maxPage + 1 pages. selectedId holds the
     * road whose map opens once its section chain ends.
     */
    private int actualPage = 0, selectedId, maxPage = 0;
    /**
     * When true, downloadKomunikace shows the wait message again; a footer tap sets it and
     * onResume clears it.
     */
    private boolean dialog;
    /**
     * Built in onActivityCreated, connected on resume and disconnected on pause;
     * downloadKomunikace reads the last location from it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Posted with DATA_TIMEOUT after each load; it scrolls to the top so the banner in the second
     * header row is in view. Each new list request removes it and hides the banner, so it fires
     * only if no list request starts within 10 seconds of a load.
     */
    private Runnable notifyOldData = new Runnable() {
        @Override
        public void run() {
            list.setSelection(0);
            oldData.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Attaches a non-empty arguments bundle; nothing in this class reads its key.
     */
    public static FragTrafficUseky newInstance() {
        FragTrafficUseky frag = new FragTrafficUseky();
        Bundle b = new Bundle();
        b.putString("dummy", "dummy");
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client is built once per activity creation and only connected later, in onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.e("FragTrafficUseky", "onCreateView");

        final View root = inflater.inflate(R.layout.fragment_traffic_useky,
                container, false);
        // the list is the parent of its header and footer rows, so they get list layout params
        final ViewGroup usekyList = (ViewGroup) root.findViewById(R.id.usekyList);

        // The search row holds the text field and a cancel button, and becomes the first header of
        // the list.
        View v = inflater.inflate(R.layout.item_car_list_search, usekyList, false);
        View vSearch = v.findViewById(R.id.searchCancel);
        vSearch.setVisibility(View.VISIBLE);

        // Cancel returns to location mode with a single page and reloads it.
        vSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInSearch = false;
                maxPage = 0;
                refresh();
            }
        });

        search = (EditText) v.findViewById(R.id.searchEditCar);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restarts paging at page 0; setText(null) in onResume and refresh fires
                // this watcher as well.
                actualPage = 0;
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action starts a search, with maxPage reset so one page of 30 is
                // fetched; returning false leaves the editor's own handling of the action in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isInSearch = true;
                    maxPage = 0;
                    refresh();
                }

                return false;
            }
        });

        final View veOld = inflater.inflate(R.layout.item_traffic_old_data,
                usekyList, false);

        final View vEnd = inflater.inflate(R.layout.item_traffic_useky_next,
                usekyList, false);

        oldData = veOld.findViewById(R.id.oldData);
        adapter = new KomunikaceAdapter(getActivity());
        list = (PullToRefreshListView) root.findViewById(R.id.usekyList);
        // The search row has no tag either, so it is no selectable row: a tap on it is no footer tap.
        list.addHeaderView(v, null, false);
        list.addHeaderView(veOld, null, false);
        // The footer is added as a selectable row, so a tap on it reaches onItemClick, where its
        // missing tag marks it as the request for one more page.
        list.addFooterView(vEnd);
        list.setOnItemClickListener(this);
        list.setOnRefreshListener(this);
        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

        root.bringToFront();

        return root;
    }

    public void onStart() {
        Log.e("FragTrafficUseky", "onStart");
        super.onStart();

        // The header fragment is looked up once and kept for later starts.
        if (header == null)
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(
                    R.id.header);
        header.setupForTrafficUseky();
    }

    public void onResume() {
        Log.e("FragTrafficUseky", "onResume");
        super.onResume();

        final View root = getView();
        root.bringToFront();

        ((ActivityTabHost) getActivity()).startTraffic();

        // The listener removes itself on the first layout pass, so it runs once per resume and
        // only logs.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);

                        Log.e("Useky", "startTraffic");

                    }
                });

        // connect() returns before the connection exists; the location is read later, in the
        // delayed post below.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        // Results from the previous visit are cleared so only fresh pages are shown, all of them
        // by location: the search ends with its text.
        KomunikaceMeta.deleteAll(getActivity().getContentResolver());

        search.clearFocus();
        search.setText(null);
        isInSearch = false;

        dialog = false;

        // The wait dialog stays until the delayed download's load finishes or its GPS error
        // dismisses it; maxPage is kept, so this visit again fetches pages 0 through maxPage.
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());

        // connect() above is asynchronous. The delay gives it time to finish before the location
        // is read. If it still isn't connected, downloadKomunikace shows the GPS error and sends
        // nothing. Posted on the root: the search field is a list header, unattached until the
        // first load, and a detached view holds its posts.
        root.postDelayed(new Runnable() {

            @Override
            public void run() {
                // a pause meanwhile disconnected the client; the next resume posts this again
                if (isResumed())
                    downloadKomunikace();
            }
        }, 1000);
    }

    public void onPause() {
        Log.e("FragTrafficUseky", "onPause");
        super.onPause();

        // After this, a later downloadKomunikace sees the client unconnected and asks it to
        // connect again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Resets paging to the first page, which also covers a resume where the previous chain
        // ended with actualPage equal to maxPage.
        actualPage = 0;
        Log.e("FragTrafficUseky", "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Clears every stored road and restarts the chain at page 0 in the current mode, so pages 0
     * through maxPage are all fetched again, not only the newest one.
     */
    private void refresh() {
        Log.e("FragTrafficUseky", "refresh");

        hideKeyboard();
        KomunikaceMeta.deleteAll(getActivity().getContentResolver());
        actualPage = 0;
        if (!isInSearch) {
            search.clearFocus();
            search.setText(null);
            downloadKomunikace();
        } else {
            downloadSearch(search.getText().toString());
        }
    }

    /**
     * Requests page actualPage of roads whose name matches the accent-stripped text, 30 per page,
     * with UzivatelID sent as 0.
     */
    private void downloadSearch(String nazev) {

        Log.e("FragTrafficUseky", "downloadSearch");

        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        // A running request hides the old-data banner and cancels its pending timer.
        oldData.removeCallbacks(notifyOldData);
        oldData.setVisibility(View.GONE);

        final JSONObject object = new JSONObject();
        try {
            object.put("Nazev", StringAccentRemover.removeAccents(nazev));
            object.put("UzivatelID", String.valueOf(0));
            object.put("Stranka",
                        String.valueOf(actualPage));
            object.put("PolozekNaStranku",
                        String.valueOf(LIMIT_KOMUNIKACI));

            NetworkUtils.INSTANCE.makeTrafficReqeust(object, this, TrafficRequest.TrafficRequestType.aktualniSituaceHledat);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Requests page actualPage of roads around the last location within the user's distance
     * setting. Without a connected client it only starts a connection, and with no location it
     * shows the GPS error, dismisses the dialog and ends the chain without a request.
     */
    private void downloadKomunikace() {
        Log.e("FragTrafficUseky", "downloadKomunikace");

        oldData.removeCallbacks(notifyOldData);
        oldData.setVisibility(View.GONE);
        Location mCurrentLocation = null;

        try {
            if (mGoogleApiClient.isConnected()) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                mGoogleApiClient.connect();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (mCurrentLocation == null) {
            Toast.makeText(getActivity(), R.string.errorGPS, Toast.LENGTH_SHORT)
            .show();

            DialogHelper.INSTANCE.dismissProgressDialog();
            return;
        }

        if (dialog == true) {
            DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        }

        final JSONObject object = new JSONObject();
        try {
            object.put("delka", String.valueOf(mCurrentLocation.getLongitude()));
            object.put("sirka", String.valueOf(mCurrentLocation.getLatitude()));
            object.put("vzdalenost", SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
            object.put("Stranka", String.valueOf(actualPage));
            object.put("PolozekNaStranku", String.valueOf(LIMIT_KOMUNIKACI));

            NetworkUtils.INSTANCE.makeTrafficReqeust(object, this, TrafficRequest.TrafficRequestType.aktualniSituaceOkoli);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * First step of the road chain: stores the tapped road's id for showMap and asks for its
     * sections, with UzivatelID and Cas sent as 0.
     */
    private void downloadUseky(int id) {

        Log.e("FragTrafficUseky", "downloadUseky");

        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        selectedId = id;

        final JSONObject object = new JSONObject();
        try {
            object.put("KomunikaceID", String.valueOf(id));
            object.put("UzivatelID", String.valueOf(0));
            object.put("Cas", String.valueOf(0));

            NetworkUtils.INSTANCE.makeTrafficReqeust(object, this, TrafficRequest.TrafficRequestType.situaceKomunikaceUseky);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Second step of the road chain: sends the section id array produced by the komunikaceUseky
     * save to ask for their point definitions.
     */
    private void downloadBody(JSONArray data) {
        final JSONObject object = new JSONObject();

        try {
            object.put("UsekyID", data);
            NetworkUtils.INSTANCE.makeTrafficReqeust(object, this, TrafficRequest.TrafficRequestType.situaceUsekyDefinice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, TrafficRequest.TrafficRequestType requestType) {

        switch (requestType) {

        // An empty page after the first ends the chain here: maxPage drops by one so the empty
        // page isn't asked for again, nothing is saved and the loader isn't restarted; maxPage 3
        // with page 3 empty leaves maxPage 2. An empty first page (maxPage 0) is still saved, so
        // the list reloads empty.
        case aktualniSituaceHledat :
            try {
                if (response.getJSONArray("Polozky").length() == 0
                        && maxPage != 0) {
                    maxPage--;
                    DialogHelper.INSTANCE.dismissProgressDialog();
                    return;
                }
            } catch (JSONException e1) {
                // A response without Polozky is logged and still handed to the SaveTask.
                e1.printStackTrace();
            }

            new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoliHledat).execute(response);
            break;

        // Same empty-page rule as the search case, for the location query.
        case aktualniSituaceOkoli :
            try {
                if (response.getJSONArray("Polozky").length() == 0
                        && maxPage != 0) {
                    maxPage--;
                    DialogHelper.INSTANCE.dismissProgressDialog();
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoli).execute(response);
            break;

        case situaceKomunikaceUseky :
            new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceUseky).execute(response);
            break;

        case situaceUsekyDefinice :
            new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.bodyUseku).execute(response);
            break;
        default:
            break;

        }

    }

    /**
     * Any failed request ends a pull, closes the dialog and alerts. The paging counters stay as
     * they were.
     */
    @Override
    public void onVolleyError(VolleyError error) {
        list.onRefreshComplete();
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType callingTask) {
        switch (callingTask) {

        case komunikaceUseky :

            // The saved sections come back as an array; a non-empty one leads to the point
            // request, an empty one opens the map at once, and null means the save failed.
            final JSONArray arr = (JSONArray) result;
            if (arr != null) {
                if (arr.length() != 0) {
                    // the progress dialog stays up while the section points are downloaded
                    downloadBody(arr);
                    return;
                } else {
                    showMap(selectedId);
                }

            } else {
                Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
            }

            DialogHelper.INSTANCE.dismissProgressDialog();
            break;

        case bodyUseku :
            // The point save reports success as a Boolean; either way the chain ends here and the
            // dialog closes.
            if ((Boolean) result == true) {
                showMap(selectedId);
            } else {
                Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
            }
            DialogHelper.INSTANCE.dismissProgressDialog();
            break;
        case komunikaceOkoli :
        case komunikaceOkoliHledat :
            // After each saved page the next one is requested until actualPage reaches maxPage;
            // with maxPage 2 pages 0, 1 and 2 are fetched, then the loader is destroyed and
            // created again so a new query lists all saved pages.
            if (actualPage != maxPage) {
                actualPage++;
                if (!isInSearch) {
                    downloadKomunikace();
                } else {
                    downloadSearch(search.getText().toString());
                }

                return;
            } else {
                list.onRefreshComplete();
                hideKeyboard();
                getLoaderManager().destroyLoader(0);
                getLoaderManager().initLoader(0, null, this);
            }
            break;

        default :
            break;
        }
    }

    private void showMap(int id) {
        final Intent intent = new Intent(getActivity(),
                ActivityCustomTrafficMap.class);
        intent.putExtra("komunikaceId", id);

        startActivity(intent);
    }

    /**
     * Runs after each loader query; the old-data timer starts again and the adapter is set anew
     * each time.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.e("FragTrafficUseky", "onLoadFinished");
        adapter.swapCursor(cursor);
        oldData.removeCallbacks(notifyOldData);
        oldData.postDelayed(notifyOldData, DATA_TIMEOUT);

        list.setAdapter(adapter);
        // The wait dialog closes 1.5 seconds after the list is filled.
        list.postDelayed(new Runnable() {

            @Override
            public void run() {

                DialogHelper.INSTANCE.dismissProgressDialog();
            }

        }, 1500);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The id is ignored; every loader queries the stored roads through KomunikaceMeta.
     */
    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        Log.e("FragTrafficUseky", "onCreateLoader");
        return KomunikaceMeta.getLoader(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // A row without a tag, the footer, adds one page: maxPage rises and all pages are fetched
        // again. dialog is set after refresh() has sent its first request, so only the later pages
        // of that chain see true. A row tagged with a Komunikace starts its section chain.
        if (view.getTag() == null) {
            maxPage++;
            refresh();
            dialog = true;
        } else {
            downloadUseky(((Komunikace) view.getTag()).serverId);
        }
    }

    /**
     * Uses the search field's window token, so it only has an effect while the search row is
     * attached to a window.
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * A pull reloads in the current mode; the pull indicator stops when the chain ends at maxPage
     * or a request fails.
     */
    @Override
    public void onRefresh() {
        Log.e("FragTrafficUseky", "onRefresh");
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        refresh();

    }
}
