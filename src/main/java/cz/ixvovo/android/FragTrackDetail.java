/*
 * Shows one track loaded by loader 0 from TrasyMeta and keeps two copies of its editable fields:
 * mTrasa as stored and mEdit as changed by the user. The first load seeds mEdit from mTrasa. Row
 * taps change mEdit directly for the private flag, through ActivityEdit for texts, or by first
 * downloading a pick list through a SaveTask and then opening it. show() repaints from both copies
 * and does nothing until the view, mTrasa and mEdit all exist. onHeaderRightBtnClick compares the
 * two copies through isItemEdited and sends a zmenaTrasy request only when they differ.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.ToggleSwitcher;

import org.json.JSONObject;

/**
 * Detail of one stored track. Driver, purpose, note, orders and the private flag are edited into
 * an EditTrasa until "done" sends them. ActivityEdit is started through the activity (requests 2
 * and 4), which hands its result back to handleEditList / handleEdit; the map is request 6.
 */
public class FragTrackDetail extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, View.OnClickListener {

	public interface OnSaveChangeListener {
		public boolean isPossibleExitActivity();

		public void setPossibleExitActivity(boolean isPossibleExit);
	}

	public interface OnTabChangeListener {
		public void onTabChange(boolean isSelectedTabTrack);
	}

	/**
	 * Both ids are read from the arguments set by newInstance and are 0 when absent.
	 */
	private int mVozidloID;
	private int mTrackID;
	/** The track as stored; null until the loader has delivered it. */
	private Trasa mTrasa;
	/**
	 * The user's pending values; null until the first load finishes or setEditTrasa hands one
	 * back.
	 */
	private EditTrasa mEdit;
	private ToggleSwitcher mPrivate;
	/** The list showEditList downloads before ActivityEdit shows it. */
	private SeznamMeta.TypSeznamu mListTyp;

	public static FragTrackDetail newInstance(int vozidloId, int trackId) {
		FragTrackDetail fragment = new FragTrackDetail();
		Bundle args = new Bundle();
		args.putInt("vozidloId", vozidloId);
		args.putInt("trackId", trackId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mVozidloID = getArguments().getInt("vozidloId", 0);
		mTrackID = getArguments().getInt("trackId", 0);
		View v = inflater.inflate(R.layout.fragment_track_detail, container, false);
		mPrivate = (ToggleSwitcher) v.findViewById(R.id.trackDetailPrivate);
		for (int id : new int[] { R.id.trackDetailDriverRow, R.id.trackDetailPurposeRow, R.id.trackDetailNoteRow,
				R.id.trackDetailOrdersRow, R.id.trackDetailPrivate, R.id.trackDetailMap }) {
			v.findViewById(id).setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Returns the live object, not a copy, so the host saves exactly what is being edited.
	 */
	public EditTrasa getEditTrasa() {
		return mEdit;
	}

	/**
	 * Hands back an edit saved with the activity's state.
	 */
	public void setEditTrasa(EditTrasa editTrasa) {
		// A null edit is ignored, so the loader's first result can still seed mEdit.
		if (editTrasa != null) {
			mEdit = editTrasa;
			show();
		}
	}

	public boolean isItemEdited() {
		// False while either copy is missing. Otherwise any difference in the private flag or in
		// the four compared texts counts. The driver is compared by ridicId only, not by the shown
		// name ridic, and TextUtils.equals treats two nulls as equal, so an untouched empty field
		// is not an edit.
		return mTrasa != null && mEdit != null && (mEdit.soukroma != mTrasa.Soukroma
				|| !TextUtils.equals(mEdit.ridicId, mTrasa.RidicID) || !TextUtils.equals(mEdit.ucel, mTrasa.Ucel)
				|| !TextUtils.equals(mEdit.poznamka, mTrasa.Poznamka) || !TextUtils.equals(mEdit.zakazky, mTrasa.Zakazky));
	}

	/**
	 * Drops the edits and shows the stored track again.
	 */
	public void reload() {
		// Clearing mEdit first makes onLoadFinished seed a fresh edit from the reloaded row.
		mEdit = null;
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Saves the edits; without edits it only closes the screen. Status 0 closes it too.
	 */
	public void onHeaderRightBtnClick() {
		// This also covers taps before the track has loaded, since isItemEdited is false while
		// mTrasa or mEdit is null.
		if (!isItemEdited()) {
			getActivity().finish();
			return;
		}
		// Only the id and the five editable fields are filled. This Trasa carries the change
		// request, whose response arrives in onResponse as zmenaTrasy.
		Trasa trasa = new Trasa();
		trasa.ID = mTrackID;
		trasa.RidicID = mEdit.ridicId;
		trasa.Soukroma = mEdit.soukroma;
		trasa.Ucel = mEdit.ucel;
		trasa.Poznamka = mEdit.poznamka;
		trasa.Zakazky = mEdit.zakazky;
		GAHelper.sendAction(GAAction.UlozeniZmenTrasy);
		trasa.setZmenaTrasy(getActivity().getSupportFragmentManager(), this, mVozidloID);
	}

	/**
	 * Opens ActivityEdit on a text (request 4).
	 */
	public void showEdit(ActivityEdit.FragEditType type, String text) {
		Intent intent = new Intent(getActivity(), ActivityEdit.class);
		intent.putExtra("type", type);
		intent.putExtra("text", text);
		// Started on the activity, so the result reaches the activity's onActivityResult rather
		// than this fragment; the type and text extras tell ActivityEdit what to edit.
		getActivity().startActivityForResult(intent, 4);
	}

	public void handleEdit(ActivityEdit.FragEditType type, String text) {
		// Types other than the three cases leave mEdit unchanged, but show() still repaints.
		switch (type) {
		case ucelTrasy:
			mEdit.ucel = text;
			break;
		case poznamka:
			mEdit.poznamka = text;
			break;
		case zakazky:
			mEdit.zakazky = text;
			break;
		}
		show();
	}

	/**
	 * Downloads the list; onSaveTaskEnd then opens it in ActivityEdit (request 2). The list shows
	 * every item, so the current value is not needed there.
	 */
	public void showEditList(SeznamMeta.TypSeznamu typ, String text) {
		// Remembered for onSaveTaskEnd, which opens ActivityEdit on this list once the download is
		// stored.
		mListTyp = typ;
		// Only ridic downloads drivers; every other type downloads the trip purposes.
		if (typ == SeznamMeta.TypSeznamu.ridic) {
			Vozidlo.getSeznamRidicu(getActivity().getSupportFragmentManager(), this);
		} else {
			Trasa.getSeznamUceluTrasy(getActivity().getSupportFragmentManager(), this);
		}
	}

	public void handleEditList(Seznam seznam) {
		if (seznam.typ == SeznamMeta.TypSeznamu.ridic) {
			// A driver pick sets both the shown name and the id that isItemEdited compares and the
			// save sends; a purpose pick sets only the text.
			mEdit.ridic = seznam.Hodnota;
			mEdit.ridicId = seznam.ID;
		} else {
			mEdit.ucel = seznam.Hodnota;
		}
		show();
	}

	@Override
	public void onClick(View v) {
		// Taps before the first load are ignored, because every branch reads or writes mEdit.
		if (mEdit == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.trackDetailDriverRow:
			showEditList(SeznamMeta.TypSeznamu.ridic, mEdit.ridic);
			break;
		case R.id.trackDetailPurposeRow:
			showEditList(SeznamMeta.TypSeznamu.ucelTrasy, mEdit.ucel);
			break;
		case R.id.trackDetailNoteRow:
			showEdit(ActivityEdit.FragEditType.poznamka, mEdit.poznamka);
			break;
		case R.id.trackDetailOrdersRow:
			showEdit(ActivityEdit.FragEditType.zakazky, mEdit.zakazky);
			break;
		case R.id.trackDetailPrivate:
			// Only mEdit changes; mTrasa keeps the stored value, so isItemEdited sees the
			// difference.
			mEdit.soukroma = !mEdit.soukroma;
			mPrivate.setChecked(mEdit.soukroma);
			break;
		case R.id.trackDetailMap:
			GAHelper.sendScreenName(GAScreen.ZobrazeniTrasyNadMapou);
			Intent intent = new Intent(getActivity(), GoogleCustomMap.class);
			intent.putExtra("trackId", mTrackID);
			// Like the edits, the map is started on the activity with request code 6 and the track
			// id as its extra.
			getActivity().startActivityForResult(intent, 6);
			break;
		default:
			break;
		}
	}

	private void show() {
		View v = getView();
		if (v == null || mTrasa == null || mEdit == null) {
			return;
		}
		Context c = getActivity();
		Trasa t = mTrasa;
		// Converted to whole minutes; for example, 5400000 ms gives 90 minutes, shown as "1:30" h
		// by the format below.
		long minutes = t.getDuration().getTime() / 60000;
		setText(v, R.id.trackDetailStart, TextFormatter.formatTrackDetailText(c, Utils.getCorrectTime("HH:mm", t.Vyjezd),
				Utils.getCorrectTime("dd.MM.yyyy", t.Vyjezd)));
		setText(v, R.id.trackDetailStartPlace, t.MistoVyjezdu);
		setText(v, R.id.trackDetailEnd, TextFormatter.formatTrackDetailText(c, Utils.getCorrectTime("HH:mm", t.Prijezd),
				Utils.getCorrectTime("dd.MM.yyyy", t.Prijezd)));
		setText(v, R.id.trackDetailEndPlace, t.MistoPrijezdu);
		// String.format without a locale uses the device's default locale, so the decimal
		// separator follows the device settings.
		setText(v, R.id.trackDetailBusiness, TextFormatter.formatTrackDetailText(c, String.format("%.1f", t.DelkaFiremni), "km"));
		setText(v, R.id.trackDetailPrivateDistance, TextFormatter.formatTrackDetailText(c, String.format("%.1f", t.DelkaSoukroma), "km"));
		setText(v, R.id.trackDetailDuration, TextFormatter.formatTrackDetailText(c, String.format("%d:%02d", minutes / 60, minutes % 60), "h"));
		setText(v, R.id.trackDetailAvgSpeed, TextFormatter.formatTrackDetailText(c, String.format("%.0f", t.getAverageSpeed()), "km/h"));
		// Trasa.getMaxSpeed is not computed yet (always 0): the server's MaxRychlost is shown.
		setText(v, R.id.trackDetailMaxSpeed, TextFormatter.formatTrackDetailText(c, String.valueOf(t.MaxRychlost), "km/h"));
		// The editable rows come from mEdit and the rest from the stored mTrasa, so pending
		// changes show before they are saved.
		setText(v, R.id.trackDetailDriver, mEdit.ridic);
		setText(v, R.id.trackDetailPurpose, mEdit.ucel);
		setText(v, R.id.trackDetailNote, mEdit.poznamka);
		setText(v, R.id.trackDetailOrders, mEdit.zakazky);
		mPrivate.setChecked(mEdit.soukroma);
	}

	private static void setText(View v, int id, CharSequence text) {
		((TextView) v.findViewById(id)).setText(text);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return TrasyMeta.getTrasaLoader(mTrackID, getActivity());
	}

	/**
	 * A new load keeps an edit in progress; reload() drops it first.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor (no stored row for the id) leaves the screen as it was.
		if (!cursor.moveToFirst()) {
			return;
		}
		mTrasa = TrasyMeta.makeTrasa(cursor);
		if (mEdit == null) {
			mEdit = new EditTrasa();
			mEdit.ridic = mTrasa.Ridic;
			mEdit.ridicId = mTrasa.RidicID;
			mEdit.soukroma = mTrasa.Soukroma;
			mEdit.zakazky = mTrasa.Zakazky;
			mEdit.ucel = mTrasa.Ucel;
			mEdit.poznamka = mTrasa.Poznamka;
		}
		show();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		switch (requestType) {
		case seznamRidicu:
			// Each pick list is stored first, and onSaveTaskEnd then opens it from the provider.
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamRidicu).execute(response);
			break;
		case seznamUceluTrasy:
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamUceluTrasy).execute(response);
			break;
		case zmenaTrasy:
			DialogHelper.INSTANCE.dismissProgressDialog();
			// Any status other than 0 leaves the screen open with mEdit intact, so the user can
			// try the save again.
			if (NetworkUtils.INSTANCE.parse(response, CallRoot.class).Status == 0) {
				getActivity().finish();
			} else {
				Rtns.ShowAlertDialog(R.string.error, R.string.trackSaveError, getActivity());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the pick lists are saved here: the downloaded list is opened.
	 */
	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		// mListTyp, set by showEditList, tells ActivityEdit which stored list to show; the result
		// returns through the activity as request 2.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Intent intent = new Intent(getActivity(), ActivityEdit.class);
		intent.putExtra("seznam", mListTyp);
		getActivity().startActivityForResult(intent, 2);
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// A failed list download or save only closes the progress dialog and shows a connection
		// error; mEdit keeps its values.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError() {
	}
}
