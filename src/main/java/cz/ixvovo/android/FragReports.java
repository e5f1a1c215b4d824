/*
 * Shows the stored reports in a list driven by loader 0, whose query is rebuilt from two pieces of
 * state: typy, set by a Spinner placed in the activity's hlaseni_filter_container, and hledat, the
 * search text. When the activity is created it asks the server for the reports. The response is
 * stored by a SaveTask, after which loader 0 is restarted and the activity's aktulizovatPrectene
 * is called. A row tap restarts loader 1 for that report's id, and the one-shot zobrazitDetail
 * flag lets that load show the detail in an AlertDialog. The Spinner sits outside this fragment's
 * view, so it is added in onCreateView, shown or hidden in onStart and onStop, and removed in
 * onDestroyView.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.HlaseniMetody;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Hlaseni;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.view.FragHeader;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Tab "3": the reports loaded by hlaseniNacist, newest first, filtered by type (a Spinner put into
 * the activity's hlaseni_filter_container) and by text; a row opens its detail. Each load that
 * reaches the list marks the reports read.
 */
@SuppressWarnings("deprecation")
public class FragReports extends FragmentRoot implements KJPDARequest.KJPDAListener,
		LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, FragHeader.HeaderListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, TextWatcher {

	/**
	 * Prefs of the report types the user may see, in hlaseniInicializace's order. The code gives no
	 * Typ numbers; this build takes Typ = index + 1 (the server replacement's seed follows it).
	 */
	private static final String[] PRISTUPY = { "PristupAlerty", "PristupCT", "PristupChat", "PristupSchvalovani",
			"PristupServisniIntervaly", "PristupAutopujcovna", "PristupUpozorneniAplikace", "PristupNovinky",
			"PristupNevygenerovaneReporty", "PristupUpozorneni" };

	/**
	 * Spinner labels kept index-aligned with PRISTUPY: entry i names the type whose access pref is
	 * PRISTUPY[i], so both arrays must keep the same order and length.
	 */
	private static final int[] NAZVY_TYPU = { R.string.reportsTypeAlerty, R.string.reportsTypeCT,
			R.string.reportsTypeChat, R.string.reportsTypeSchvalovani, R.string.reportsTypeServisniIntervaly,
			R.string.reportsTypeAutopujcovna, R.string.reportsTypeUpozorneniAplikace, R.string.reportsTypeNovinky,
			R.string.reportsTypeNevygenerovaneReporty, R.string.reportsTypeUpozorneni };

	private ReportAdapter adapter;
	private Spinner filtr;
	/**
	 * Belongs to the activity's layout, not to this fragment's view, and may be absent from it,
	 * which is why every use checks it for null.
	 */
	private ViewGroup filtrContainer;
	private EditText search;

	/**
	 * Typ of each filter entry after "all".
	 */
	private byte[] typyFiltru;

	/**
	 * Types shown, null = all.
	 */
	private byte[] typy;
	/**
	 * Empty selects the plain list loaders in onCreateLoader; any other text selects the full-text
	 * search loaders.
	 */
	private String hledat = "";

	/**
	 * Set by a tap, so that only that load of loader 1 opens the detail.
	 */
	private boolean zobrazitDetail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reports, container, false);
		search = (EditText) v.findViewById(R.id.searchEditCar);
		search.addTextChangedListener(this);
		View cancel = v.findViewById(R.id.searchCancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText(null);
			}
		});
		ListView list = (ListView) v.findViewById(R.id.reportsList);
		list.setEmptyView(v.findViewById(R.id.reportsEmpty));
		adapter = new ReportAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// Position 0 is "all", then one entry for each type whose access pref is true. For
		// example, with only PristupCT and PristupNovinky set, nazvy is [all, CT, Novinky] and
		// typyFiltru becomes [2, 8], so Spinner position p maps to typyFiltru[p - 1].
		ArrayList<String> nazvy = new ArrayList<String>();
		nazvy.add(getString(R.string.reportsFilterAll));
		// Sized for the case where every type is allowed; Arrays.copyOf below trims it to the
		// pocet entries actually filled.
		byte[] dostupne = new byte[PRISTUPY.length];
		int pocet = 0;
		for (int i = 0; i < PRISTUPY.length; i++) {
			if (SharedSettingsHelper.INSTANCE.getValueBoolean(PRISTUPY[i])) {
				dostupne[pocet++] = (byte) (i + 1);
				nazvy.add(getString(NAZVY_TYPU[i]));
			}
		}
		typyFiltru = Arrays.copyOf(dostupne, pocet);
		ArrayAdapter<String> filtrAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, nazvy);
		filtrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Created in code and added to the activity's container, because it lives outside this
		// fragment's own layout.
		filtr = new Spinner(getActivity());
		filtr.setAdapter(filtrAdapter);
		filtr.setOnItemSelectedListener(this);
		filtrContainer = (ViewGroup) getActivity().findViewById(R.id.hlaseni_filter_container);
		if (filtrContainer != null) {
			filtrContainer.addView(filtr);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the server fetch and also shows what is already stored; the fetched reports reach
		// the list only after their SaveTask ends.
		HlaseniMetody.nacistHlaseni(getFragmentManager(), this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FragHeader header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		header.setupForNotifications();
		header.setHeaderListener(this);
		zobrazitFiltr(true);
	}

	@Override
	public void onStop() {
		zobrazitFiltr(false);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (filtrContainer != null) {
			filtrContainer.removeView(filtr);
		}
		super.onDestroyView();
	}

	/**
	 * The filter bar takes the place of carSelectContainer while this tab shows. On leaving,
	 * carSelectContainer stays hidden if the next tab already shows the map search there.
	 */
	private void zobrazitFiltr(boolean zobrazit) {
		if (filtrContainer != null) {
			filtrContainer.setVisibility(zobrazit ? View.VISIBLE : View.INVISIBLE);
		}
		View carSelect = getActivity().findViewById(R.id.carSelectContainer);
		View searchView = getActivity().findViewById(R.id.searchView);
		if (carSelect != null) {
			// carSelectContainer is hidden while the filter shows. When the filter hides,
			// carSelectContainer reappears only if searchView is absent or not visible; for
			// example, zobrazit false with searchView VISIBLE keeps it INVISIBLE.
			boolean skryt = zobrazit || (searchView != null && searchView.getVisibility() == View.VISIBLE);
			carSelect.setVisibility(skryt ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		if (requestType == KJPDARequest.KJPDARequestType.hlaseniNacist) {
			// The JSON is written to the content provider by the SaveTask, and the list is
			// refreshed only in onSaveTaskEnd.
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamHlaseni).execute(response);
		}
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		if (type == SaveTask.SaveTaskType.seznamHlaseni) {
			DialogHelper.INSTANCE.dismissProgressDialog();
			// restartLoader, unlike initLoader, forces the query to run again, here with the
			// current typy and hledat.
			getLoaderManager().restartLoader(0, null, this);
			((ActivityTabHost) getActivity()).aktulizovatPrectene();
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError() {
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader 1 reads a single report by the id that the tap put in args; any other id builds
		// the list query.
		if (id == 1) {
			return HlaseniMeta.getHlaseniLoader(args.getInt("hlaseniId"), getActivity());
		}
		// There are four query shapes, chosen by whether text is entered and whether a type is
		// selected; for example, hledat "abc" with typy [2] runs the typed full-text search.
		if (hledat.length() > 0) {
			return typy == null ? HlaseniMeta.fullTextSearch(getActivity(), hledat)
					: HlaseniMeta.fullTextSearch(getActivity(), hledat, typy);
		}
		return typy == null ? HlaseniMeta.getListLoader(getActivity()) : HlaseniMeta.getListLoader(getActivity(), typy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Loader 0 feeds the list. Loader 1 opens the dialog only while zobrazitDetail is set, so
		// a later delivery of the same loader's data does not show it again.
		if (loader.getId() == 0) {
			adapter.swapCursor(data);
		} else if (zobrazitDetail && data.moveToFirst()) {
			// Cleared before the dialog is built, so only the load that a tap started opens a
			// detail.
			zobrazitDetail = false;
			Hlaseni h = HlaseniMeta.makeCompleteHlaseni(data);
			String text = getString(R.string.reportsDetail, Utils.getCorrectTime("dd.MM.yyyy HH:mm", h.datum),
					h.nazevVozidlo, h.uzivatel) + "\n\n" + Html.fromHtml(h.popis);
			if (h.poloha) {
				// The Y coordinate is passed before X to the reportsPosition format.
				text += "\n\n" + getString(R.string.reportsPosition, h.polohaY, h.polohaX);
			}
			new AlertDialog.Builder(getActivity()).setTitle(h.nadpis).setMessage(text)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 0) {
			// Only the list adapter holds a cursor; loader 1's cursor is read only inside
			// onLoadFinished, so there is nothing of it to release here.
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// The row id that CursorAdapter reports (the cursor's _id column) is narrowed to int for
		// the report loader.
		args.putInt("hlaseniId", (int) id);
		zobrazitDetail = true;
		// Restarted rather than initialised, so a tap on a different row builds a new query for
		// its own id.
		getLoaderManager().restartLoader(1, args, this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 ("all") clears typy; any other position selects the single type
		// typyFiltru[position - 1].
		typy = position == 0 ? null : new byte[] { typyFiltru[position - 1] };
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every text change re-queries loader 0, including clearing the field with the cancel
		// button.
		hledat = s.toString();
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Each row is bound from the lighter makeHlaseni; the full record from makeCompleteHlaseni is
	 * built only for the detail dialog.
	 */
	class ReportAdapter extends CursorAdapter {

		public ReportAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Hlaseni h = HlaseniMeta.makeHlaseni(cursor);
			((TextView) view.findViewById(R.id.reportTitle)).setText(h.nadpis);
			((TextView) view.findViewById(R.id.reportDate)).setText(Utils.getCorrectTime("dd.MM.yyyy HH:mm", h.datum));
			((TextView) view.findViewById(R.id.reportText)).setText(Html.fromHtml(h.popis));
		}
	}
}
