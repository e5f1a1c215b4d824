/*
 * Hosts a track's detail and graph as swappable child fragments in the tabcontent container, each
 * toggled by its own image button. onCreateView reads the vehicle and track IDs from the
 * arguments, wires the header (portrait only) and both buttons, asks the server for the track's
 * point list, then calls replaceFragments to show the first child. Server responses come back
 * through onResponse and are handed to SaveTask, whose completion returns in onSaveTaskEnd. The
 * host activity must implement FragHeader.EditListener, FragTrackDetail.OnSaveChangeListener and
 * FragTrackDetail.OnTabChangeListener, or the casts in onAttach throw ClassCastException.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.OnBeforeTabChangedListener;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class FragTrack extends Fragment implements KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, GoogleMap.OnMarkerClickListener, FragHeader.EditListener, DialogInterface.OnClickListener, TabHost.OnTabChangeListener, OnBeforeTabChangedListener {

	private FragHeader mHeader;

	/**
	 * Static, so it is shared by every instance: the DetailTrasy screen name is sent once and not
	 * again until a switch to the graph resets it in replaceFragments.
	 */
	private static boolean detailSended = false;

	public interface OnGetHeader {
		public FragHeader getHeader();
	}

	public interface OnSaveChangeListener {
		public boolean isPossibleExitActivity();

		public void setPossibleExitActivity();

	}

	private int mTrackID;
	private int mVozidloID;
	private FragTrackDetail mFragTrackDetail;
	private FragTrackGraph mFragTrackGraph;
	public ImageButton mButtonTrackDetail;
	public ImageButton mButtonTrackGraph;
	public Vozidlo vozidlo;
	/**
	 * True while the detail child is shown; replaceFragments flips it on each call and the button
	 * handlers read it to ignore clicks on the already active tab.
	 */
	private boolean mIsTabTrack;
	
	/**
	 * Taken from the host activity in onAttach, so they are null before attachment.
	 */
	FragTrackDetail.OnSaveChangeListener mActivityListener;
	FragHeader.EditListener mHeaderListener;
	FragTrackDetail.OnTabChangeListener mTabChangeListener;

	/** new instance fragmentu. */
	public static FragTrack newInstance(int trackID, int vozidloID) {
		// IDs go into the arguments bundle under "trackId" and "vozidloId", which onCreateView
		// reads back with 0 as the default.
		FragTrack fragment = new FragTrack();
		Bundle args = new Bundle();
		args.putInt("trackId", trackID);
		args.putInt("vozidloId", vozidloID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mHeaderListener = (FragHeader.EditListener) activity;
		mActivityListener = (FragTrackDetail.OnSaveChangeListener) activity;
		mTabChangeListener = (FragTrackDetail.OnTabChangeListener) activity;
	}

	/** true if current tab is detail frag */
	public boolean isTabTrack() {
		return mIsTabTrack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.track_detail, null);
		mVozidloID = getArguments().getInt("vozidloId", 0);
		mTrackID = getArguments().getInt("trackId", 0);
		Log.e("FragTrack.java", "vozidlo ID: " + mVozidloID + ", track ID: " + mTrackID);

		// setup header
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mHeader = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
			if (mHeader != null) {
				mHeader.setupForEditTrack();
				mHeader.setEditListener(this);
			}
		}

		
		mButtonTrackDetail = (ImageButton) view.findViewById(R.id.button_track_detail);
		mButtonTrackGraph = (ImageButton) view.findViewById(R.id.button_track_graph);
		mButtonTrackDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the graph is shown: the switch happens first, then the activity
				// is told the detail tab (true) is now active.
				if (!mIsTabTrack) {
					replaceFragments();
					mTabChangeListener.onTabChange(true);
				}
			}
		});
		mButtonTrackGraph.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsTabTrack){
					// Unsaved edits in the detail block the switch: the activity is flagged and a
					// warning dialog tagged "trackEdited" is shown instead; otherwise the graph is
					// shown and the activity gets false.
					if(mFragTrackDetail.isItemEdited()){
						mActivityListener.setPossibleExitActivity(false);
						DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", getActivity().getSupportFragmentManager());
					}else{
					replaceFragments();
					mTabChangeListener.onTabChange(false);
					}
				}
			}
		});
		
		// request seznam bodu
		JSONObject requestJson = new JSONObject();
		try {
			// The reply arrives in onResponse as seznamBodu and is stored through SaveTask
			// together with mTrackID.
			requestJson.put("trasa_id", mTrackID);
			requestJson.put("vozidlo_id", mVozidloID);
			NetworkUtils.INSTANCE.makeRequest(requestJson, this, KJPDARequest.KJPDARequestType.seznamBodu);
			Log.e("FragTrackGraph", "request seznamBodu - trasa_id: " + mTrackID);
		} catch (JSONException e) {
			Log.e("ActivityTrackDetail", "error json", e);
		}

		// On a new instance mIsTabTrack is false, so this first call shows the detail.
		replaceFragments();
		return view;
	}

	/**
	 * replace current fragment with other
	 */
	public void replaceFragments() {
		// Each call builds a fresh child for the other tab instead of reusing the earlier one, and
		// commitAllowingStateLoss lets the commit run even after the state has been saved, at the
		// risk of losing it on restore.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if(mIsTabTrack){
			mFragTrackGraph = FragTrackGraph.newInstance(mTrackID);
			Log.e("replaceFragments", "mFragTrackGraph - mTrackID: " + mTrackID);
			ft.replace(R.id.tabcontent, mFragTrackGraph);
			Log.e("FragTrackGraph", "replaceFragments - mFragTrackGraph");
			mIsTabTrack = false;
			setButtonTrackGraphActive();
			GAHelper.sendScreenName(GAScreen.ZobrazeniGrafuKTrase);
			Log.e("GAHelper", "GAScreen.ZobrazeniGrafuKTrase");
			detailSended = false;
		}else{
			mFragTrackDetail = FragTrackDetail.newInstance(mVozidloID, mTrackID);
			Log.e("replaceFragments", "mFragTrackDetail - mVozidloID: " + mVozidloID + ", mTrackID: " + mTrackID);
			Log.e("FragTrackGraph", "replaceFragments - mFragTrackDetail");
			ft.replace(R.id.tabcontent, mFragTrackDetail);
			mIsTabTrack = true;
			setButtonTrackDetailActive();
			if(detailSended == false){
				GAHelper.sendScreenName(GAScreen.DetailTrasy);
				Log.e("GAHelper", "GAScreen.DetailTrasy");
				detailSended = true;
			}
		}
		ft.commitAllowingStateLoss();

		Log.e("FragTrackGraph", "replaceFragments - done");
	}
	
	/**
	 * Returns the child last created for the current tab; the graph field stays null until the
	 * graph has been shown once.
	 */
	public Fragment getCurrentFragDetail(){
		if(mIsTabTrack){
			return mFragTrackDetail;
		}
			return mFragTrackGraph;
	}
	
	public void setButtonTrackDetailActive(){
		// View.setAlpha exists only from Honeycomb on, so older versions hold the alpha with a 1
		// ms AlphaAnimation kept by setFillAfter. The active button gets 0.9, the other 1.0.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			AlphaAnimation buttonDetailAlpha = new AlphaAnimation(0.9F, 0.9F);
			buttonDetailAlpha.setDuration(1);
			buttonDetailAlpha.setFillAfter(true);
			mButtonTrackDetail.startAnimation(buttonDetailAlpha);
			AlphaAnimation buttonGraphAlpha = new AlphaAnimation(1.0F, 1.0F);
			buttonGraphAlpha.setDuration(1);
			buttonGraphAlpha.setFillAfter(true);
			mButtonTrackGraph.startAnimation(buttonGraphAlpha);
		}else{
			mButtonTrackDetail.setAlpha(0.9F);
			mButtonTrackGraph.setAlpha(1F);
		}	
	}
	
	/**
	 * Mirror of setButtonTrackDetailActive with the roles of the two buttons swapped.
	 */
	public void setButtonTrackGraphActive(){
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			AlphaAnimation buttonGraphAlpha = new AlphaAnimation(0.9F, 0.9F);
			buttonGraphAlpha.setDuration(1);
			buttonGraphAlpha.setFillAfter(true);
			mButtonTrackGraph.startAnimation(buttonGraphAlpha);
			AlphaAnimation buttonDetailAlpha = new AlphaAnimation(1.0F, 1.0F);
			buttonDetailAlpha.setDuration(1);
			buttonDetailAlpha.setFillAfter(true);
			mButtonTrackDetail.startAnimation(buttonDetailAlpha);
		}else{
			mButtonTrackDetail.setAlpha(1F);
			mButtonTrackGraph.setAlpha(0.9F);
		}	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onHeaderLeftBtnClick() {
		// Header clicks are forwarded unchanged to the activity's listener.
		mHeaderListener.onHeaderLeftBtnClick();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves GoogleMap's default marker handling in place.
		return false;
	}

	@Override
	public void onHeaderRightBtnClick() {
		mHeaderListener.onHeaderRightBtnClick();
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	@Override
	public void onResponse(JSONObject data, KJPDARequest.KJPDARequestType requestType) {
		// zmenaTrasy closes the activity when the parsed Status is 0; trasy and seznamBodu are
		// stored by SaveTask, which reports back in onSaveTaskEnd.
		switch (requestType) {
		case zmenaTrasy:
			CallRoot root = NetworkUtils.INSTANCE.parse(data, CallRoot.class);
			if (root.Status == 0) {
				getActivity().finish();
			}
			break;
		case trasy:
			Log.e("onLoadFinished", "onResponse: new SaveTask");
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(data);
			break;
		case seznamBodu:
			Log.e("FragTrackGraph", "onResponse seznamBodu - trasa_id: " + mTrackID);
			Log.e("onLoadFinished", "bodyGrafy: " + data.toString());
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamBodu).execute(data, mTrackID);
			break;
		default:
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Any network failure closes the progress dialog and shows a generic connection error.
		DialogHelper.INSTANCE.dismissProgressDialog();
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		Log.e("ActivityTrackDetail", "error", error);
	}

	/**
	 * When true, the dialog's negative button only clears this flag instead of closing the
	 * activity.
	 */
	private boolean mIsChangingTab;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Confirming the dialog acts as a press of the header's right button.
			onHeaderRightBtnClick();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (!mIsChangingTab) {
				getActivity().finish();
			} else
				mIsChangingTab = false;
			break;
		default:
			break;
		}

	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		switch (type) {
		case trasy:
			DialogHelper.INSTANCE.dismissProgressDialog();
			onHeaderLeftBtnClick();
			break;
		default:
			// nothing to do
			break;
		}
	}

	@Override
	public void beforeTabChanged(int tabIdInt) {
		// Tab 1 records the graph screen and tab 0 the detail screen; other values send nothing.
		if (tabIdInt == 1) {
			GAHelper.sendScreenName(GAScreen.ZobrazeniGrafuKTrase);
			Log.e("GAHelper", "GAScreen.ZobrazeniGrafuKTrase");
		} else if (tabIdInt == 0) {
			GAHelper.sendScreenName(GAScreen.DetailTrasy);
			Log.e("GAHelper", "GAScreen.DetailTrasy");
		}
	}

	@Override
	public void beforeTabChanged(String tabId) {
		// Same mapping as the int overload, with the tab IDs compared as the strings "1" and "0".
		if (tabId.equals("1")) {
			GAHelper.sendScreenName(GAScreen.ZobrazeniGrafuKTrase);
			Log.e("GAHelper", "GAScreen.ZobrazeniGrafuKTrase");
		} else if (tabId.equals("0")) {
			GAHelper.sendScreenName(GAScreen.DetailTrasy);
			Log.e("GAHelper", "GAScreen.DetailTrasy");
		}
	}


	@Override
	public void onReauthenticateError() {
	}
}
