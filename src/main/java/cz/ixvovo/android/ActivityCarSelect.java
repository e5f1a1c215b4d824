/*
 * Lets the user pick vehicles from a provider-backed list. In single mode a tap picks one vehicle
 * and closes the screen. In multi mode each tap toggles a row's vicePozic flag for the map, and
 * the screen stays open until "done". A cursor loader with id 0 feeds CarAdapter, and typing in
 * the search box restarts that loader with a "hledat" argument. Multi-mode taps are written to the
 * provider immediately, so the puvodni snapshot and the zmeny net changes record what Back must
 * undo. The result code and the static hasSelected tell the caller whether one vehicle or several
 * were chosen.
 */
package cz.ixvovo.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Picks the vehicle, or with the extra "hasMultiple" several vehicles for the map. The result code
 * is a ZobrazeniMapy ordinal (Poloha = one vehicle, ViceVozidel = several), 0 = nothing changed.
 */
public class ActivityCarSelect extends ActivityRoot implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, View.OnClickListener, FragHeader.EditListener, TextWatcher {

	/**
	 * True when several vehicles were picked for the map (GoogleMapsFragment.onUnitChanged).
	 */
	public static boolean hasSelected;

	/**
	 * Read once from the intent. It decides both what a tap does and which flag a row's checkbox
	 * shows.
	 */
	private boolean hasMultiple;
	private FragHeader header;
	private CarAdapter adapter;
	private EditText search;

	/**
	 * vicePozic flags by row _id when the screen opened.
	 */
	private SparseBooleanArray puvodni;

	/**
	 * Rows toggled since then, by _id, with their new flag; Back hands it to performRollback.
	 */
	private SparseBooleanArray zmeny = new SparseBooleanArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_select);
		hasMultiple = getIntent().getBooleanExtra("hasMultiple", false);
		// The snapshot is taken before any tap, so onItemClick can tell whether a toggle returns a
		// row to its state at opening.
		puvodni = VozidloMeta.getIdsSelection(getContentResolver());

		FragmentManager fm = getSupportFragmentManager();
		header = (FragHeader) fm.findFragmentById(R.id.header);
		// After recreation the fragment manager already holds the restored header, so a new one is
		// added only on first creation.
		if (header == null) {
			header = FragHeader.newInstance();
			fm.beginTransaction().replace(R.id.header, header).commit();
		}

		search = (EditText) findViewById(R.id.searchEditCar);
		search.addTextChangedListener(this);
		// Clicking cancel clears the text, which reaches afterTextChanged and restarts the loader
		// with an empty search, bringing back the full list.
		findViewById(R.id.searchCancel).setVisibility(View.VISIBLE);
		findViewById(R.id.searchCancel).setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.carList);
		adapter = new CarAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Null args make onCreateLoader treat the first load as an empty search, so the full list
		// is loaded.
		getSupportLoaderManager().initLoader(0, null, this);
		GAHelper.sendScreenName(GAScreen.VyberJednotky);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The header's view exists only once the activity has started.
		if (hasMultiple) {
			header.setupForMultiCarSelect();
			header.setEditListener(this);
		} else {
			header.setupForCustomMap();
		}
	}

	@Override
	public void onBackPressed() {
		// Only toggles that still differ from puvodni are undone, because zmeny keeps no entry for
		// rows that were toggled back.
		VozidloMeta.performRollback(zmeny, getContentResolver());
		// RESULT_CANCELED is 0, the "nothing changed" code the caller expects.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null args, as on the first load, count as an empty search.
		String hledat = args == null ? "" : args.getString("hledat");
		if (hledat.length() == 0) {
			return VozidloMeta.getLoader(this);
		}
		CursorLoader cl = VozidloMeta.fullTextSearch(this, hledat);
		// Search results put favourites first, the same order initializeSections expects when it
		// places its two headers.
		cl.setSortOrder(VozidloMeta.VOZIDLO_OBLIBENE + " DESC");
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Vozidlo v = VozidloMeta.makeLiteVehicle((Cursor) parent.getItemAtPosition(position));
		ContentResolver cr = getContentResolver();
		if (hasMultiple) {
			// The new flag is the inverse of the row's current vicePozic.
			boolean stav = !v.VicePozic;
			VozidloMeta.setSelectedVicePozic(cr, v.ID, stav);
			// Example: row _id 5 was off at opening. The first tap stores 5→true. A second tap
			// sets it back to false, which equals puvodni, so the entry is deleted and Back has
			// nothing to undo for it.
			if (puvodni.get(v._ID) == stav) {
				zmeny.delete(v._ID);
			} else {
				zmeny.put(v._ID, stav);
			}
			// Multi mode never finishes on a tap; only the header's "done" ends it.
			return;
		}
		// In single mode every row currently flagged vicePozic is cleared by its database id
		// before the tapped vehicle becomes the selected one.
		SparseBooleanArray vybrane = VozidloMeta.getIdsSelection(cr);
		for (int i = 0; i < vybrane.size(); i++) {
			if (vybrane.valueAt(i)) {
				VozidloMeta.setSelectedByDatabaseIDVicePozic(cr, vybrane.keyAt(i), false);
			}
		}
		vyber(v.ID);
		// A single pick resets the multi flag that the map reads.
		hasSelected = false;
		setResult(ZobrazeniMapy.Poloha.ordinal());
		finish();
	}

	/**
	 * Makes the vehicle with this server ID the one selected (vybrane).
	 */
	private void vyber(int id) {
		ContentResolver cr = getContentResolver();
		// The previous selection, if there is one, is cleared before the new id is set.
		Vozidlo stare = VozidloMeta.getVybraneVozidlo();
		if (stare != null) {
			VozidloMeta.setSelected(cr, stare.ID, false);
		}
		VozidloMeta.setSelected(cr, id, true);
	}

	/**
	 * "done" in multi mode.
	 */
	@Override
	public void onHeaderRightBtnClick() {
		ContentResolver cr = getContentResolver();
		// Counts the vehicles flagged vicePozic by the taps in multi mode.
		int pocet = VozidloMeta.getSelectedVehiclesCount(cr);
		// With nothing flagged, "done" does nothing and the screen stays open.
		if (pocet == 0) {
			return;
		}
		// Example: 3 flagged gives hasSelected true and result ViceVozidel. 1 flagged makes that
		// vehicle the selected one through vyber and returns Poloha.
		hasSelected = pocet > 1;
		if (!hasSelected) {
			vyber(VozidloMeta.getVybranaVozidlaIds(cr)[0]);
		}
		setResult((hasSelected ? ZobrazeniMapy.ViceVozidel : ZobrazeniMapy.Poloha).ordinal());
		finish();
	}

	@Override
	public void onHeaderLeftBtnClick() {
	}

	@Override
	public void onClick(View v) {
		// Every other click comes from a row's favourite checkbox, which bindView wires to this
		// activity.
		if (v.getId() == R.id.searchCancel) {
			search.setText(null);
			return;
		}
		// The favourite star of a row; the loader reloads on the provider's change.
		boolean oblibene = ((CheckBox) v).isChecked();
		// The tag holds the vehicle ID set in bindView.
		int id = (Integer) v.getTag();
		VozidloMeta.setFavourite(getContentResolver(), id, oblibene);
		// The favourite flag is stored both in the provider and in the shared settings.
		SharedSettingsHelper.INSTANCE.setFavouriteVehicle(id, oblibene);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Bundle args = new Bundle();
		args.putString("hledat", s.toString());
		// restartLoader drops the old loader so the new args take effect; initLoader would keep
		// reusing the existing one.
		getSupportLoaderManager().restartLoader(0, args, this);
	}

	/**
	 * Binds vehicle rows and inserts "favourites" and "all" headers computed from the loaded
	 * cursor.
	 */
	class CarAdapter extends CursorSectionAdapter {

		public CarAdapter(Context context) {
			super(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_car_list, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds a light Vozidlo from the current cursor row to read the name, flags and ID.
			Vozidlo v = VozidloMeta.makeLiteVehicle(cursor);
			((TextView) view.findViewById(R.id.carName)).setText(TextFormatter.formatCarItemText(context, v.Spz, v.Nazev));
			// Multi mode marks the vehicles for the map, single mode the selected one.
			((CheckBox) view.findViewById(R.id.carCheck)).setChecked(hasMultiple ? v.VicePozic : v.Vybrane);
			CheckBox oblibene = (CheckBox) view.findViewById(R.id.carFavourite);
			oblibene.setChecked(v.oblibene);
			// The ID and the listener are set again on every bind, so a reused row view always
			// carries the current row's vehicle.
			oblibene.setTag(v.ID);
			oblibene.setOnClickListener(ActivityCarSelect.this);
		}

		/**
		 * Favourites come first, so a header goes before the first favourite and the first other row.
		 */
		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {
			SortedMap<Integer, Object> sections = new TreeMap<Integer, Object>();
			int sloupec = cursor.getColumnIndex(VozidloMeta.VOZIDLO_OBLIBENE);
			// -1 matches neither 0 nor 1, so the first row always opens a section.
			int predchozi = -1;
			do {
				// Any positive value counts as a favourite.
				int oblibene = cursor.getInt(sloupec) > 0 ? 1 : 0;
				if (oblibene != predchozi) {
					// The key is the row's position in the list including the headers already
					// added. Example: 2 favourites, then 3 others: headers go at 0+0=0 and 2+1=3,
					// giving header, fav, fav, header, other, other, other.
					sections.put(cursor.getPosition() + sections.size(),
							getString(oblibene == 1 ? R.string.carSelectFavourites : R.string.carSelectAll));
					predchozi = oblibene;
				}
			} while (cursor.moveToNext());
			return sections;
		}

		@Override
		protected void bindSeparatorView(View view, Context context, Object section) {
			((TextView) view.findViewById(R.id.vehicleCategory)).setText((String) section);
		}

		@Override
		protected View newSeparatorView(Context context, Object section, ViewGroup parent) {
			// Separator rows use the category layout, whose text bindSeparatorView sets to the
			// section title.
			return getInflater().inflate(R.layout.item_category, parent, false);
		}
	}
}
