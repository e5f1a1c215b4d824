/*
 * Shows the current vehicle's expenses as a pull-to-refresh list grouped under date headers,
 * filled from a local content provider after server data has been saved. Loading runs as a chain:
 * a server request answers in onResponse, a SaveTask writes the JSON, and onSaveTaskEnd starts the
 * next request (expenses, then currencies, fuels and service tasks) until the loader is restarted.
 * Only a load started by that chain reaches the adapter, because onLoadFinished is gated by
 * mFirstLoader. The header's small button fetches default values and opens ActivityCostDetail for
 * a new expense, while tapping a row opens the same screen for that row's id.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallVydajVychoziHodnoty;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class FragCosts extends FragmentRoot implements AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
		LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, PullToRefreshListView.OnRefreshListener,
		FragHeader.HeaderListener {

	private static final String FIRST_LOADER = "firstLoader";

	/**
	 * When true, a finished expense save restarts the loader at once and skips the lookup-list
	 * downloads; it is cleared after that one use.
	 */
	private boolean mRefresh;

	/**
	 * Gate for onLoadFinished: set right before the chain's restartLoader, cleared once the cursor
	 * is swapped in and again in onStart, so other loads do not replace the adapter's cursor.
	 */
	private boolean mFirstLoader;

	private PullToRefreshListView list;

	private CostAdapter adapter;
	TextView tv;
	private long selectedVydajId;
	/**
	 * Defaults built from the server's vydajVychoziHodnoty answer, handed once to the detail
	 * screen and then cleared.
	 */
	private Vydaj vychoziVydaj;
	private FragHeader header;
	public boolean check_refresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragCosts", "onCreateView");
		View v = inflater.inflate(R.layout.track_list, container, false);
		list = (PullToRefreshListView) v.findViewById(android.R.id.list);
		tv = ((TextView) v.findViewById(android.R.id.empty));
		tv.setText(R.string.noCosts);
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
		list.setEmptyView(tv);
		list.setOnItemClickListener(this);
		adapter = new CostAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnRefreshListener(this);
		check_refresh = true;
		mRefresh = false;
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing the gate means the load started by initLoader in onActivityCreated leaves the
		// adapter empty until the save chain finishes.
		mFirstLoader = false;
		// The header fragment is looked up once and kept for later starts.
		if(header == null){
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}
		// If the activity has no header fragment, header stays null and the exception is only
		// printed, so the list still works without a header.
		try{
			header.setupForCosts();
			header.setHeaderListener(this);
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the server chain; the loader below only attaches to the provider, and its first
		// result is dropped because mFirstLoader is false.
		getVehicle().getVydaje(getFragmentManager(), this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Checked on every resume, so each return to this screen while offline shows the alert
		// again.
		if (!haveNetworkConnection()){
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request code and result, so returning from the detail screen always
		// downloads the chain again and reloads the list.
		getVehicle().getVydaje(getFragmentManager(), this);
		getLoaderManager().restartLoader(0, null, this);
		mRefresh = false;
		check_refresh=true;
	}

	@Override
	public void onRefresh() {
		// With mRefresh false, a pull reloads the expenses and also the three lookup lists before
		// the list is rebuilt.
		getVehicle().getVydaje(getFragmentManager(), this);
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		// Each finished save starts the next request. A lookup list save that reports false falls
		// through to the end of the chain, so the list is reloaded all the same.
		switch (type) {
			case vydaje:
				DialogHelper.INSTANCE.dismissProgressDialog();
				// Nothing in this class sets mRefresh to true, so this branch runs only if some
				// other code sets it.
				if (mRefresh) {
					mFirstLoader = true;
					getLoaderManager().restartLoader(0, null, this);
					mRefresh = false;
				} else {
					Vydaj.getSeznamMen(getFragmentManager(), this);
				}
				break;
			case seznamMen:
				if ((Boolean) result) {
					getVehicle().getSeznamPaliv(getFragmentManager(), this);
					break;
				}
			case seznamPaliv:
				if ((Boolean) result) {
					getVehicle().getSeznamServisnichUkonu(getFragmentManager(), this);
					break;
				}
			case seznamServisnichUkonu:
				mFirstLoader = true;
				getLoaderManager().restartLoader(0, null, this);
				DialogHelper.INSTANCE.dismissProgressDialog();
				break;
			}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return VydajeMeta.getListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A result, empty or not, is ignored unless mFirstLoader is set.
		if(!data.moveToFirst()){
			tv.setText(R.string.noCosts);
		}
		if (mFirstLoader == true) {
			// The adapter builds its date sections from this cursor.
			adapter.swapCursor(data);
			mFirstLoader = false;
		}
		// Stops the pull spinner even when the result is dropped.
		list.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor so the adapter stops reading from it.
		adapter.swapCursor(null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
		switch (type) {
			case vydaje:
				// Each list type is written by its own SaveTask, which reports back through
				// onSaveTaskEnd with the same type.
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.vydaje).execute(response);
				break;
			case seznamMen:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamMen).execute(response);
				break;
			case seznamPaliv:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamPaliv).execute(response);
				break;
			case seznamServisnichUkonu:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamServisnichUkonu)
						.execute(response);
				break;
			case vydajVychoziHodnoty:
				CallVydajVychoziHodnoty vychoziHodnoty = NetworkUtils.INSTANCE.parse(response,
						CallVydajVychoziHodnoty.class);
				// The new expense starts with the current date and the server's default currency,
				// VAT rate, name and fuel type.
				vychoziVydaj = new Vydaj(new Date(), vychoziHodnoty.MenaID, vychoziHodnoty.SazbaDPH,
						vychoziHodnoty.Nazev, vychoziHodnoty.TypPalivaID, vychoziHodnoty.TypPalivaNazev);
				DialogHelper.INSTANCE.dismissProgressDialog();
				Intent intent = new Intent(getActivity(), ActivityCostDetail.class);
				// A new cost has no row id yet.
				intent.putExtra("vydajId", 0L);
				intent.putExtra("vozidloId", getVehicle().ID);
				intent.putExtra("druhVozidla", getVehicle().Druh);
				if (vychoziVydaj != null) {
					intent.putExtra("vychoziVydaj", vychoziVydaj);
					// Cleared so the same defaults are not passed again when a row is tapped
					// later.
					vychoziVydaj = null;
				}
				startActivityForResult(intent, 1);
				break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						GAHelper.sendScreenName(GAScreen.DetailVydaje);
						Log.e("GAHelper", "GAScreen.DetailVydaje");
						// The list id is the row id that the CursorSectionAdapter supplies for the
						// tapped item.
						selectedVydajId = id;
						Intent intent = new Intent(getActivity(), ActivityCostDetail.class);
						intent.putExtra("vydajId", selectedVydajId);
						intent.putExtra("vozidloId", getVehicle().ID);
						intent.putExtra("druhVozidla", getVehicle().Druh);
						if (vychoziVydaj != null) {
							intent.putExtra("vychoziVydaj", vychoziVydaj);
							vychoziVydaj = null;
						}
						startActivityForResult(intent, 1);
	}

	@Override
	public void onUnitChanged() {
		// Changing the unit reloads the whole chain, the same way a pull to refresh does.
		getVehicle().getVydaje(getFragmentManager(), this);
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Closes the progress dialog and the pull spinner so neither stays open after a failed
		// request.
		DialogHelper.INSTANCE.dismissProgressDialog();
		list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());

	}

	@Override
	public void onHeaderSmallBtnClick() {
		// The answer comes back as vydajVychoziHodnoty in onResponse, which then opens the detail
		// screen for a new expense.
		getVehicle().getVychoziVydaj(getFragmentManager(), this);
	}

	@Override
	public void onReauthenticateError() {
	}

	class CostAdapter extends CursorSectionAdapter {

		public CostAdapter(Context context) {
			super(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Vydaj item = VydajeMeta.makeLiteVydaj(cursor);

			TextView name = (TextView) view.findViewById(R.id.costName);
			name.setText(item.Nazev);
			TextView place = (TextView) view.findViewById(R.id.costPlace);
			place.setText(item.Misto);
			TextView date = (TextView) view.findViewById(R.id.costDate);
			// Only the time of day is shown, since the date appears in the section header above
			// the row.
			date.setText(Utils.getCorrectTime("HH:mm", item.Datum));
			TextView money = (TextView) view.findViewById(R.id.costMoney);
			// Formatted with the device's default locale and always two decimals, for example
			// 1234.5 becomes "1234.50" or "1234,50".
			money.setText(String.format("%.2f", item.CastkaCelkem));
			TextView currency = (TextView) view.findViewById(R.id.costCurrency);
			// Upper-casing with Locale.US keeps codes like "eur" as "EUR" even in locales with
			// other case rules.
			currency.setText(item.MenaID.toUpperCase(Locale.US));

			ImageView costState = (ImageView) view.findViewById(R.id.costState);
			// The two flags select one of four icons, and an expense with neither flag shows a
			// transparent image.
			if (item.Soukromy && item.Phm) {
				costState.setImageResource(R.drawable.phm_soukromy);
			} else if (item.Phm) {
				costState.setImageResource(R.drawable.phm);
			} else if (item.Soukromy) {
				costState.setImageResource(R.drawable.soukromy);
			} else {
				costState.setImageResource(android.R.color.transparent);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_cost_list, parent, false);
		}

		// 0 = section separator, 1 = cost item
		@Override
		public int getItemViewType(int position) {
			return getListSections().containsKey(position) ? 0 : 1;
		}

		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {
			SortedMap<Integer, Object> sections = new TreeMap<Integer, Object>();
			int inserted = 0;
			int i = 0;
			do {
				int datecolumn = cursor.getColumnIndex("datum");
				String category = Utils.getCorrectTime("dd.MM.yyyy", cursor.getString(datecolumn));
				// The check covers the whole map, so a date that has a header already never gets a
				// second header, even if it appears again later in the cursor.
				if (!sections.containsValue(category)) {
					sections.put(i + inserted, category);
					inserted++;
				}
				i++;
			} while (cursor.moveToNext());

			return sections;
		}

		@Override
		protected boolean isSection(int position) {
			return getItemViewType(position) == 0;
		}

		@Override
		protected void bindSeparatorView(View view, Context context, Object section) {
			TextView text = (TextView) view.findViewById(R.id.vehicleCategory);
			text.setText((String) section);
		}

		@Override
		protected View newSeparatorView(Context context, Object section, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_category, parent, false);
		}
	}

	/**
	 * Returns true when any network whose type name is WIFI or MOBILE reports connected. Networks
	 * of any other type do not count.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()){
					haveConnectedWifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()){
					haveConnectedMobile = true;
				}
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

}
