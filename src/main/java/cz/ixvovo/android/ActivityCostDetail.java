/*
 * Shows one cost in an editable form and saves it through zapisVydaj. An existing cost is read
 * from the provider by a cursor loader. A new cost starts from the server's defaults or an empty
 * Vydaj, dated now. show copies a Vydaj into the widgets and keeps it in the vydaj field. The
 * header's right button copies the widgets back into that same object and sends it, and onResponse
 * closes the screen on success or shows the server's errors. Until show has run, vydaj is null and
 * the right button just closes the screen.
 */
package cz.ixvovo.android;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.MyDigitsKeyListener;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallZapisVydajResult;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.SeznamMeta.TypSeznamu;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.FragHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Shows one cost for editing and saves it with zapisVydaj. Extras: vydajId (local row _id),
 * vozidloId, druhVozidla and, for a new cost, vychoziVydaj with the server's defaults. A locked
 * cost is read-only.
 */
public class ActivityCostDetail extends ActivityRoot implements KJPDARequest.KJPDAListener, FragHeader.EditListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The pattern used for the date of a new cost and for a date picked in the dialog.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Null until show runs; onLoadFinished and the save step both check it.
	 */
	private Vydaj vydaj;
	/**
	 * Taken from the intent and passed unchanged to zapisVydaj.
	 */
	private int vozidloId, druh;
	private TextView date;
	private EditText name, description, place, vatRate, base, vat, total, litres, pricePerLitre;
	private Spinner currency, fuel, service;
	private CheckBox phm, soukromy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cost_detail);
		FragHeader header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
		header.setupForEditCost();
		header.setEditListener(this);

		date = (TextView) findViewById(R.id.costDetailDate);
		name = (EditText) findViewById(R.id.costDetailName);
		description = (EditText) findViewById(R.id.costDetailDescription);
		place = (EditText) findViewById(R.id.costDetailPlace);
		// number gives each numeric field MyDigitsKeyListener.
		vatRate = number(R.id.costDetailVatRate);
		base = number(R.id.costDetailBase);
		vat = number(R.id.costDetailVat);
		total = number(R.id.costDetailTotal);
		litres = number(R.id.costDetailLitres);
		pricePerLitre = number(R.id.costDetailPricePerLitre);
		currency = (Spinner) findViewById(R.id.costDetailCurrency);
		fuel = (Spinner) findViewById(R.id.costDetailFuel);
		service = (Spinner) findViewById(R.id.costDetailService);
		phm = (CheckBox) findViewById(R.id.costDetailPhm);
		soukromy = (CheckBox) findViewById(R.id.costDetailPrivate);
		phm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				findViewById(R.id.costDetailFuelContainer).setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});

		vozidloId = getIntent().getIntExtra("vozidloId", 0);
		druh = getIntent().getIntExtra("druhVozidla", 0);
		Vydaj vychozi = getIntent().getParcelableExtra("vychoziVydaj");
		// 0, the default, means no stored row.
		long vydajId = getIntent().getLongExtra("vydajId", 0);
		// The defaults come only with "+", which sends no row id.
		if (vychozi == null && vydajId > 0) {
			// Loader id 0; onCreateLoader reads vydajId from the intent again.
			getSupportLoaderManager().initLoader(0, null, this);
		} else {
			Vydaj novy = vychozi != null ? vychozi : new Vydaj();
			// Datum and tempDate both start as now in server format. tempDate is the value that
			// pickDate edits and showDate displays.
			novy.Datum = novy.tempDate = Utils.getTimeForServer(DATE_FORMAT, new Date());
			show(novy);
		}
	}

	private EditText number(int id) {
		EditText edit = (EditText) findViewById(id);
		edit.setKeyListener(new MyDigitsKeyListener());
		return edit;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return VydajeMeta.getDetailLoader(this, getIntent().getLongExtra("vydajId", 0));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first delivered row fills the form, so a later reload does not overwrite the
		// user's edits. An empty cursor leaves the form blank.
		if (vydaj == null && data.moveToFirst()) {
			show(VydajeMeta.makeDetailVydaj(data));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void show(Vydaj v) {
		vydaj = v;
		vydaj.initSeznams(getContentResolver());
		showDate();
		name.setText(v.Nazev);
		description.setText(v.Popis);
		place.setText(v.Misto);
		vatRate.setText(format(v.SazbaDPH));
		base.setText(format(v.CastkaZaklad));
		vat.setText(format(v.CastkaDPH));
		total.setText(format(v.CastkaCelkem));
		litres.setText(format(v.PocetLitru));
		pricePerLitre.setText(format(v.CenaLitr));
		phm.setChecked(v.Phm);
		// Set directly as well, because setChecked fires the listener only when the state changes.
		// An unchecked box that stays unchecked would otherwise leave the container's visibility
		// as it was.
		findViewById(R.id.costDetailFuelContainer).setVisibility(v.Phm ? View.VISIBLE : View.GONE);
		soukromy.setChecked(v.Soukromy);
		// The Mena object's ID is preferred over the plain MenaID.
		fill(currency, TypSeznamu.mena, false, v.Mena != null ? v.Mena.ID : v.MenaID);
		// The numeric fuel id is turned into a string to compare with Seznam.ID.
		fill(fuel, TypSeznamu.palivo, false, String.valueOf(v.TypPalivaID));
		// "" matches the empty "none" entry that fill adds to the service list.
		fill(service, TypSeznamu.servisniUkon, true, v.ServnisniUkon != null ? v.ServnisniUkon.ID : "");
		// A locked cost shows the lock notice and disables the whole form; saving it then only
		// closes the screen.
		if (v.Zamek) {
			findViewById(R.id.costDetailLocked).setVisibility(View.VISIBLE);
			disable((ViewGroup) findViewById(R.id.costDetailForm));
		}
	}

	/**
	 * Fills a spinner from the stored list and selects the entry with the given id; the service
	 * list starts with an empty entry for "none".
	 */
	private void fill(Spinner spinner, TypSeznamu typ, boolean prazdna, String id) {
		List<Seznam> list = new ArrayList<Seznam>();
		if (prazdna) {
			Seznam none = new Seznam();
			none.ID = "";
			none.Hodnota = "";
			list.add(none);
		}
		Seznam[] seznam = SeznamMeta.getSeznamOf(getContentResolver(), typ);
		// With no stored list the spinner holds just the empty entry, or nothing at all.
		if (seznam != null) {
			list.addAll(Arrays.asList(seznam));
		}
		ArrayAdapter<Seznam> adapter = new ArrayAdapter<Seznam>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The loop does not break, so the last case-insensitive match wins. With no match the
		// spinner keeps its default position.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).ID.equalsIgnoreCase(id)) {
				spinner.setSelection(i);
			}
		}
	}

	private void disable(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(false);
			// A Spinner is itself a ViewGroup; it is disabled, but its children are not walked.
			if (child instanceof ViewGroup && !(child instanceof Spinner)) {
				disable((ViewGroup) child);
			}
		}
	}

	private static String format(double value) {
		// Two decimals in the device locale, so 12.5 can show as "12,50". parse turns the comma
		// back into a dot.
		return String.format(Locale.getDefault(), "%.2f", value);
	}

	private static double parse(EditText edit) {
		try {
			// Example: "12,50" becomes "12.50", then 12.5. Empty or non-numeric text gives 0.
			return Double.parseDouble(edit.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showDate() {
		date.setText(Utils.getCorrectTime("dd.MM.yyyy HH:mm", vydaj.tempDate));
	}

	/**
	 * The server's dates are wall-clock times, so the calendar works in UTC as Utils.getDate does.
	 */
	private void pickDate() {
		// The picker works in UTC on the time parsed from tempDate.
		final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTime(Utils.getDate(vydaj.tempDate));
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Only the date changes; the time of day from tempDate is kept.
				cal.set(year, month, day);
				// The picked date is written back to tempDate in DATE_FORMAT and shown again.
				vydaj.tempDate = Utils.getTimeForGraph(DATE_FORMAT, cal.getTime());
				showDate();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onHeaderLeftBtnClick() {
	}

	@Override
	public void onHeaderRightBtnClick() {
		// A locked cost, or one not yet loaded, closes without saving.
		if (vydaj == null || vydaj.Zamek) {
			finish();
			return;
		}
		vydaj.Nazev = name.getText().toString();
		vydaj.Popis = description.getText().toString();
		vydaj.Misto = place.getText().toString();
		vydaj.SazbaDPH = parse(vatRate);
		vydaj.CastkaZaklad = parse(base);
		vydaj.CastkaDPH = parse(vat);
		vydaj.CastkaCelkem = parse(total);
		vydaj.Phm = phm.isChecked();
		vydaj.PocetLitru = parse(litres);
		vydaj.CenaLitr = parse(pricePerLitre);
		vydaj.Soukromy = soukromy.isChecked();
		// The currency is replaced only when the spinner has a selection.
		if (currency.getSelectedItem() != null) {
			vydaj.Mena = (Seznam) currency.getSelectedItem();
			vydaj.MenaID = vydaj.Mena.ID;
		}
		// Fuel values are copied only when phm is checked; otherwise the loaded values stay.
		if (vydaj.Phm && fuel.getSelectedItem() != null) {
			Seznam palivo = (Seznam) fuel.getSelectedItem();
			// Parses the fuel entry's ID as an integer.
			vydaj.TypPalivaID = Integer.parseInt(palivo.ID);
			vydaj.TypPalivaNazev = palivo.Hodnota;
		}
		// fill always adds the empty entry to the service list, so a selection exists. An empty ID
		// means no service.
		vydaj.ServnisniUkon = (Seznam) service.getSelectedItem();
		vydaj.ServisniUkonID = vydaj.ServnisniUkon.ID;
		// The request runs asynchronously, and its answer arrives in onResponse.
		vydaj.zapisVydaj(vozidloId, druh, getSupportFragmentManager(), this);
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		// Responses for other request types are ignored.
		if (requestType != KJPDARequest.KJPDARequestType.zapisVydaj) {
			return;
		}
		DialogHelper.INSTANCE.dismissProgressDialog();
		CallZapisVydajResult result = NetworkUtils.INSTANCE.parse(response, CallZapisVydajResult.class);
		// The server's error messages are shown one per line. A nonzero Status with no messages
		// gets a general error.
		if (result.Chyby != null && result.Chyby.length > 0) {
			Rtns.ShowAlertDialog(R.string.error, TextUtils.join("\n", result.Chyby), this);
		} else if (result.Status != 0) {
			Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this);
		} else {
			GAHelper.sendAction(GAAction.UlozeniZmenVydaje);
			// RESULT_OK tells the caller the cost was saved.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		// On a connection failure the form stays open, so the user can try again.
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onReauthenticateError() {
		// On a reauthentication failure only the progress dialog is closed.
		DialogHelper.INSTANCE.dismissProgressDialog();
	}
}
