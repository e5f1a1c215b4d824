/*
 * An activity for finding roads to add as favourites. A search box sits as the list header, and
 * pressing Done sends a traffic search request. A SaveTask writes the response to the content
 * provider. Its completion restarts loader 0, so the adapter shows the stored KomunikaceMeta rows.
 * Tapping a result inserts its server id into the favourites table and deletes it from the search
 * results table, and Volley errors close the progress dialog and show a connection alert.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.StringAccentRemover;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FragTrafficFavouriteAdd extends FragmentActivity implements 
        AdapterView.OnItemClickListener,
        TrafficRequest.TrafficRequestListener, 
        SaveTask.OnSaveTaskEndListener, 
        LoaderManager.LoaderCallbacks<Cursor>{

    private ListView list;
    private KomunikaceAdapter adapter;
    private EditText search;
    private FragHeader header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_traffic_add_favourite);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a header found under R.id.header. Otherwise a new FragHeader is placed there.
        header = (FragHeader) fm.findFragmentById(R.id.header);
        if (header == null) {
            header = FragHeader.newInstance();
            fm.beginTransaction()
                    .replace(R.id.header, header)
                    .commit();
        }

        // Inflated against the container only to get layout params, without attaching; ListView
        // needs AbsListView.LayoutParams on its header views, so the params are replaced on the
        // next line.
        View searchView = LayoutInflater.from(this).inflate(R.layout.item_car_list_search, (ViewGroup) findViewById(R.id.container), false);
        searchView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        search = (EditText) searchView.findViewById(R.id.searchEditCar);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search; other editor actions are ignored.
                if(actionId==EditorInfo.IME_ACTION_DONE) {
                    downloadSearch(search.getText().toString());
                }

                // Returning false leaves the action unconsumed, so the system's default handling
                // of it still runs.
                return false;
            }
        });

        adapter = new KomunikaceAdapter(this);
        list = (ListView) findViewById(R.id.oblibeneList);
        // Must be added before setAdapter on older platform versions. Rows are identified by their
        // view tag, so the header's position offset does not matter. The header has no tag, so it
        // is no selectable row.
        list.addHeaderView(searchView, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row carries its Komunikace in the view tag; the adapter is expected to have set it.
        Komunikace k = (Komunikace) view.getTag();

        // The road is recorded as a favourite before its row is dropped from the search results
        // table.
        OblibeneUsekyMeta.insert(k.serverId, getContentResolver());
        KomunikaceMeta.delete(k.serverId, getContentResolver());
    }

    private void downloadSearch(String searchTxt) {
        // The progress message stays until a Volley error or until the saved results are loaded.
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getSupportFragmentManager());
        // Old results are cleared first, so the list only holds rows from this search.
        KomunikaceMeta.deleteAll(getContentResolver());
        
        JSONObject json = new JSONObject();
        try {
            // The request asks for page 0 with at most 100 items, sends the name without accents
            // and uses a user id of 0.
            json.put("Nazev", StringAccentRemover.removeAccents(searchTxt));
            json.put("UzivatelID", String.valueOf(0));      // user id
            json.put("Stranka", String.valueOf(0));
            json.put("PolozekNaStranku", String.valueOf(100));
            NetworkUtils.INSTANCE.makeTrafficReqeust(json, this, TrafficRequest.TrafficRequestType.aktualniSituaceHledat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, TrafficRequest.TrafficRequestType requestType) {
        switch (requestType) {
            case aktualniSituaceHledat:
                // The save runs in a SaveTask, and onSaveTaskEnd receives komunikaceOkoliHledat
                // when it finishes.
                new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoliHledat).execute(response);
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType identifier) {
        switch (identifier) {
            case komunikaceOkoliHledat:
                hideKeyboard();
                DialogHelper.INSTANCE.dismissProgressDialog();
                // Destroying the loader first forces a fresh query, because initLoader alone would
                // reuse an existing loader 0 and its old cursor.
                getSupportLoaderManager().destroyLoader(0);
                getSupportLoaderManager().initLoader(0, null, this);
                break;
        }

    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return KomunikaceMeta.getLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    private void hideKeyboard() {   
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        // The search field's window token identifies the window whose soft keyboard is hidden.
        inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);      
    }  
}
