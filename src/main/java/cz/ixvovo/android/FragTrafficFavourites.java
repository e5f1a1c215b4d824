/*
 * Lists the user's favourite roads with current traffic data and lets the user open one on a map.
 * A refresh clears KomunikaceMeta and runs a chain: loader 0 reads the favourite ids, those ids go
 * to the server, a SaveTask stores the reply, and loader 1 then shows the stored rows filtered by
 * the same ids. Tapping a row downloads its sections and, if any come back, their point data, then
 * opens ActivityCustomTrafficMap unless a step fails; selectedId carries the tapped id across
 * these asynchronous steps. A banner appears ten seconds after each completed refresh, and tapping
 * it refreshes again.
 */
package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragTrafficFavourites extends Fragment implements 
        TrafficRequest.TrafficRequestListener, 
        SaveTask.OnSaveTaskEndListener, 
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, 
        AdapterView.OnItemLongClickListener,
        PullToRefreshListView.OnRefreshListener,
        FragHeader.HeaderListener,
        View.OnClickListener{


    private PullToRefreshListView list;
    private KomunikaceAdapter adapter;
    /**
     * Favourite ids read by loader 0; sent in the request and passed to loader 1 as its filter.
     */
    private JSONArray oblibeneIds;
    /**
     * Id of the last tapped road, used again once its sections or points are saved.
     */
    private int selectedId;
    /**
     * Starts at 1 and only ever grows, so onResume refreshes once per instance.
     */
    private int refreshCount = 1;
    /**
     * Banner inside the list header; hidden when a favourites download starts and shown by
     * notifyOldData.
     */
    private View oldData;
    private FragHeader header;

    /** Notifies that data are old. */
    private Runnable notifyOldData = new Runnable() {

		@Override
		public void run() {
            // Scrolls back to the top so the banner in the list header is in view.
            list.setSelection(0);
            oldData.setVisibility(View.VISIBLE);
		}
    };

    public static FragTrafficFavourites newInstance(){
        FragTrafficFavourites f = new FragTrafficFavourites();

        Bundle args = new Bundle();
        args.putString("dummy", "dummy");
        f.setArguments(args);


        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Uses the same layout as the sections list, whose list id is usekyList.
        View view = inflater.inflate(R.layout.fragment_traffic_useky, container, false);
        // Inflated against the root view for layout params only; the whole header view is
        // clickable and leads to a refresh through onClick.
        View header = inflater.inflate(R.layout.item_traffic_old_data, (ViewGroup) view, false);
        header.setOnClickListener(this);
        oldData = header.findViewById(R.id.oldData);

        adapter = new KomunikaceAdapter(getActivity());
		
        list = (PullToRefreshListView) view.findViewById(R.id.usekyList);

        // Passing false makes the header row not selectable.
        list.addHeaderView(header, null, false);
        list.setAdapter(adapter);


        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setOnRefreshListener(this);

        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header fragment is looked up once, then set up for this screen and told to report
        // its small button here.
        if (header == null)
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        header.setupForTrafficFavourites();
        header.setHeaderListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        final View container = getView();
        // Waits for the next layout pass. The listener removes itself on its first call, so
        // startTraffic runs once per resume, and the cast requires the host activity to be
        // ActivityTabHost.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ((ActivityTabHost) getActivity()).startTraffic();
            }
        });

        // The body runs at most once: after the first pass refreshCount is 2, so later resumes
        // skip the refresh.
        while (refreshCount == 1) {
            refresh();
            refreshCount++;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only loader 0 is destroyed here; loader 1 is left in place.
        getLoaderManager().destroyLoader(0);
    }

    private void refresh() {
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        KomunikaceMeta.deleteAll(getActivity().getContentResolver());
        // Both loaders are destroyed so that initLoader builds a new loader 0. Loader 1 is only
        // created again after the server reply is saved.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().destroyLoader(1);
        getLoaderManager().initLoader(0, null, this);
    }

    private void endRefresh() {
        list.onRefreshComplete();

        oldData.removeCallbacks(notifyOldData);
        // Removing first keeps a single pending timer; with 10000 ms the banner shows ten seconds
        // after this refresh ends.
        oldData.postDelayed(notifyOldData, 10000);

        DialogHelper.INSTANCE.dismissProgressDialog();
    }

    
    @Override
    public void onRefresh() {
        refresh();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's Komunikace comes from its view tag.
        Komunikace k = (Komunikace) view.getTag();
        downloadUseky(k.serverId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return OblibeneUsekyMeta.getLoader(getActivity());
            case 1:
                // Loader 1 reads oblibeneIds, so it is only created after loader 0 has filled
                // them.
                return KomunikaceMeta.getLoader(getActivity(), oblibeneIds);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0: 
                oblibeneIds = new JSONArray();
                if (data.moveToFirst()) {
                    do {
                        // An empty cursor skips the do-while and leaves an empty array; favourites
                        // with ids 5 and 9 give [5,9].
                        oblibeneIds.put(data.getInt(data.getColumnIndex("komunikaceId")));
                    } while (data.moveToNext());
                }
                // Stopping and abandoning loader 0 keeps later changes to the favourites table,
                // such as a long-press delete, from running this chain again.
                loader.stopLoading();
                loader.abandon();
                // With no favourites nothing is requested, and the refresh ends at once.
                if (oblibeneIds.length() == 0) {
                    endRefresh();
                }
                else {
                    downloadOblibeneKomunikace();
                }
                break;
            case 1:
                adapter.swapCursor(data);
                endRefresh();
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // loader 1's cursor, shown by the list, is closed: the list lets it go
        if (loader.getId() == 1)
            adapter.swapCursor(null);
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType identifier) {
        switch(identifier){
            case komunikaceOblibene:
                // Restarting loader 1 makes it query the rows that were just saved.
                getLoaderManager().destroyLoader(1);
                getLoaderManager().initLoader(1, null, this);
                break;

            case komunikaceUseky:
                // The result is read as a JSONArray of section ids. Null leads to an error alert,
                // and an empty array goes straight to the map.
                JSONArray usekyIds = (JSONArray) result;
                if (usekyIds != null) {
                    if (usekyIds.length() != 0) {
                        downloadBody(usekyIds);
                        // Returning here keeps the progress dialog open while the point data are
                        // downloaded.
                        return;
                    }
                    else
                        showMap(selectedId);
                }
                else 
                    Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
                DialogHelper.INSTANCE.dismissProgressDialog();

                break;
            case bodyUseku:
                // For bodyUseku the result is a Boolean; true opens the map for selectedId.
                if ((Boolean) result)
                    showMap(selectedId);
                else
                    Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());

                DialogHelper.INSTANCE.dismissProgressDialog();

                break;
        }
    }

    private void showMap(int komunikaceId) {
        Intent i = new Intent(getActivity(), ActivityCustomTrafficMap.class);
        i.putExtra("komunikaceId", komunikaceId);
        startActivity(i);
    }

    private void downloadOblibeneKomunikace() {
        oldData.removeCallbacks(notifyOldData);
        oldData.setVisibility(View.GONE);
        
        JSONObject json = new JSONObject();
        try {
            json.put("KomunikaceIDs", oblibeneIds);
            json.put("Stranka", String.valueOf(0));
            // The page size equals the number of ids, so every favourite fits on page 0; for
            // example, 3 ids ask for 3 items.
            json.put("PolozekNaStranku", oblibeneIds.length());
            json.put("cas", String.valueOf(0));
            NetworkUtils.INSTANCE.makeTrafficReqeust(json, this, TrafficRequest.TrafficRequestType.situaceOblibeneDleIDs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadUseky(int komunikaceId) {
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
        // Stored for the steps that follow the asynchronous save.
        selectedId = komunikaceId;
        
        JSONObject json = new JSONObject();
        try {
            json.put("KomunikaceID", String.valueOf(komunikaceId));
            json.put("UzivatelID", String.valueOf(0));      // user id
            json.put("Cas", String.valueOf(0));
            NetworkUtils.INSTANCE.makeTrafficReqeust(json, this, TrafficRequest.TrafficRequestType.situaceKomunikaceUseky);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadBody(JSONArray usekyIds) {
        JSONObject json = new JSONObject();
        try {
            // Point data for all section ids are requested in one call.
            json.put("UsekyID", usekyIds);
            NetworkUtils.INSTANCE.makeTrafficReqeust(json, this, TrafficRequest.TrafficRequestType.situaceUsekyDefinice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, TrafficRequest.TrafficRequestType requestType) {
        switch (requestType) {
            case situaceOblibeneDleIDs:
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOblibene).execute(response);
                break;
            case situaceKomunikaceUseky:
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceUseky).execute(response);
                break;
            case situaceUsekyDefinice:
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.bodyUseku).execute(response);
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // Any failed request ends the pull-to-refresh state and the dialog here, because
        // endRefresh is not reached.
        list.onRefreshComplete();
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

	@Override
	public void onHeaderSmallBtnClick() {
        // Request code 1 is the one onActivityResult answers with a refresh.
        startActivityForResult(new Intent(getActivity(), FragTrafficFavouriteAdd.class), 1);	  
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
        Komunikace k = (Komunikace) view.getTag();
        
        // The road is removed from both tables, and returning true consumes the long press so
        // onItemClick does not also fire.
        OblibeneUsekyMeta.delete(k.serverId, getActivity().getContentResolver());
        KomunikaceMeta.delete(k.serverId, getActivity().getContentResolver());
		return true;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        // Any return from the add screen refreshes, whatever resultCode holds.
        case 1: 
            refresh();
            break;
        }
    }

	@Override
	public void onClick(View v) {
        // The only view registered with this listener is the old-data header, so tapping it
        // refreshes.
        refresh();
	}
}
