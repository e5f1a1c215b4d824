/*
 * Lists the vehicle's stored tracks through loader 0 over TrasyMeta. First creation, a
 * pull-to-refresh, onUnitChanged and any return from the detail activity each ask the server for
 * the tracks of getVehicle(). A SaveTask writes the response, and the list follows the stored
 * rows. The pull-to-refresh indicator stops either when the loader delivers or when the request
 * fails. Each row is drawn from makeLiteTrasa.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import org.json.JSONObject;

/**
 * Tab "2": the vehicle's tracks of the last 30 days. A row opens ActivityViewPagerTrackDetail at
 * its index in the same TrasyMeta list; any return from there fetches the tracks again.
 */
public class FragTracks extends FragmentRoot implements AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
		LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, PullToRefreshListView.OnRefreshListener,
		FragHeader.HeaderListener {

	private PullToRefreshListView list;
	private TrackAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.track_list, container, false);
		// The list uses the ids android.R.id.list and android.R.id.empty from the track_list
		// layout.
		list = (PullToRefreshListView) v.findViewById(android.R.id.list);
		TextView tv = (TextView) v.findViewById(android.R.id.empty);
		tv.setText(R.string.trackNoTracks);
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
		// Shown in place of the list while the adapter has no rows.
		list.setEmptyView(tv);
		list.setOnItemClickListener(this);
		adapter = new TrackAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnRefreshListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		FragHeader header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		if (header != null) {
			header.setupForTracks();
			header.setHeaderListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The server fetch and the loader start together, so the stored tracks show at once,
		// before the fetch ends.
		getVehicle().getTrasy(getFragmentManager(), this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getVehicle().getTrasy(getFragmentManager(), this);
	}

	@Override
	public void onRefresh() {
		getVehicle().getTrasy(getFragmentManager(), this);
	}

	@Override
	public void onUnitChanged() {
		// getVehicle() is read when the request is made, so the fetch targets whatever vehicle is
		// current at that moment.
		getVehicle().getTrasy(getFragmentManager(), this);
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
		if (type == KJPDARequest.KJPDARequestType.trasy) {
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
		}
	}

	/**
	 * The stored rows changed, so the loader reloads by itself.
	 */
	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		// A failed request brings no new load, so the pull-to-refresh indicator is stopped here
		// instead of in onLoadFinished.
		list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return TrasyMeta.getListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Ends the pull-to-refresh indicator whenever the stored rows are delivered.
		list.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * The list adds a pull-to-refresh header, so the row's cursor gives the index, not position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), ActivityViewPagerTrackDetail.class);
		intent.putExtra("vozidloId", getVehicle().ID);
		// For example, with the header at list position 0, tapping the third track (position 3)
		// sends index 2.
		intent.putExtra("position", cursor.getPosition());
		// Started from the fragment, so the result comes back to this fragment's onActivityResult,
		// which fetches again.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}

	class TrackAdapter extends CursorAdapter {

		public TrackAdapter(Context context) {
			super(context, null, 0);
		}

		/**
		 * Private tracks are set in italics and marked with the private icon.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Trasa item = TrasyMeta.makeLiteTrasa(cursor);
			String time = Utils.getCorrectTime("dd.MM.yyyy HH:mm", item.Vyjezd) + " - "
					+ Utils.getCorrectTime("HH:mm", item.Prijezd);
			// The shown distance is the business plus the private distance; for example, 12.34 +
			// 0.5 prints "12.8 km".
			String distance = String.format("%.1f km", item.DelkaFiremni + item.DelkaSoukroma);
			((TextView) view.findViewById(R.id.trackItemText)).setText(TextFormatter.formatTrackItemText(!item.Soukroma, time, distance));
			((TextView) view.findViewById(R.id.trackItemPlaces)).setText(item.MistoVyjezdu + " \u2192 " + item.MistoPrijezdu);
			((ImageView) view.findViewById(R.id.trackItemState)).setImageResource(item.Soukroma ? R.drawable.soukromy
					: android.R.color.transparent);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_track_list, parent, false);
		}
	}
}
