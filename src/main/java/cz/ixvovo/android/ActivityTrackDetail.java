/*
 * Shows one track in two tabs, an editable detail fragment and a graph fragment, and protects
 * unsaved edits. On every resume it asks the server for the track's visited points, and SaveTask
 * stores that response and the track-list response. Pressing back, or moving to the graph tab
 * while the detail fragment has edits, opens a "trackEdited" dialog; onClick then saves through
 * onHeaderRightBtnClick, or finishes or cancels. The shared flag mIsChangingTab records whether
 * the pending dialog came from a tab switch. Results from edit screens arrive in onActivityResult
 * and are passed to the current detail fragment.
 */
package cz.ixvovo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.FragmentTabHostBefore;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrackDetail extends ActivityRoot implements KJPDARequest.KJPDAListener,
		SaveTask.OnSaveTaskEndListener, GoogleMap.OnMarkerClickListener, FragHeader.EditListener,
		DialogInterface.OnClickListener, TabHost.OnTabChangeListener, OnBeforeTabChangedListener,
		FragTrackDetail.OnSaveChangeListener {

	/**
	 * Tab tags "0" (detail) and "1" (graph) also serve as fragment tags, so getCurrentTabTag() is
	 * used with findFragmentByTag to reach the visible fragment.
	 */
	public FragmentTabHostBefore tabhost;
	/**
	 * Only looked up in portrait, so it stays null in landscape and every use checks for null.
	 */
	private FragHeader mHeader;
	public Vozidlo vozidlo;
	/**
	 * Set true when a switch to the graph tab is attempted with unsaved edits; only the negative
	 * dialog button clears it again.
	 */
	private boolean mIsChangingTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.track_detail);

		
		// The header with edit buttons is wired only in portrait layouts.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			mHeader = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
			if (mHeader != null) {
				mHeader.setupForEditTrack();
				mHeader.setEditListener(this);
			}
		}		
		
		tabhost = (FragmentTabHostBefore) findViewById(android.R.id.tabhost);
		tabhost.setup(this, getSupportFragmentManager(),
				android.R.id.tabcontent);
		tabhost.setOnTabChangedListener(this);
		tabhost.setOnBeforeTabChangedListener(this);

		Bundle args = new Bundle();
		// Missing extras default to 0, and both tabs receive the same argument bundle.
		args.putInt("vozidloId", getIntent().getIntExtra("vozidloId", 0));
		args.putInt("trackId", getIntent().getIntExtra("trackId", 0));
		
		// The detail tab starts with its strip visible because it is the initial tab;
		// beforeTabChanged and onHeaderRightBtnClick depend on these exact tags.
		tabhost.addTab(tabhost.newTabSpec("0").setIndicator(createTabView(R.drawable.nav_ico_list, true)),
				FragTrackDetail.class, args);
		tabhost.addTab(tabhost.newTabSpec("1").setIndicator(createTabView(R.drawable.nav_ico_graph, false)), 
				FragTrackGraph.class, args);
	}
		
	private View createTabView(int resId, boolean showStrip) {
        RelativeLayout result = (RelativeLayout) LayoutInflater.from(this).
        		inflate(R.layout.tab_track_item, tabhost.getTabContentView(), false);
        // Each tab takes half the screen width, e.g. 1080 px gives 540 px per tab, with a fixed
        // height of 72 passed through KJPda.convertToDp.
        float currentwidth = this.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (currentwidth/2), KJPda.convertToDp(72));
        result.setLayoutParams(layoutParams);
        
        ((ImageView)result.findViewById(R.id.tabImage)).setImageResource(resId);
        ((ImageView)result.findViewById(R.id.tabStrip)).setVisibility(showStrip ? View.VISIBLE : View.INVISIBLE);
        return result;
    }
		
	// Zachrani rozpracovanou editaci trasy
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the detail tab's edit state is kept; if the graph tab is current, no "edit" entry
		// is written.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
		if (frag instanceof FragTrackDetail) {
			FragTrackDetail fragTrack = (FragTrackDetail) frag;
			outState.putSerializable("edit", fragTrack.getEditTrasa());
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// load visited points by track
		JSONObject request = new JSONObject();
		try {
			// Sent on every resume, so returning from an edit screen refreshes the points; the
			// reply is handled by the seznamBodu branch of onResponse.
			request.put("trasa_id", getIntent().getIntExtra("trackId", 0));
			request.put("vozidlo_id", getIntent().getIntExtra("vozidloId", 0));
			NetworkUtils.INSTANCE.makeRequest(request, this, KJPDARequest.KJPDARequestType.seznamBodu);
		} catch (JSONException e) {
			Log.e("ActivityTrackDetail", "error json", e);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle saveInstanceState) {
		super.onRestoreInstanceState(saveInstanceState);

		// By this point onCreate has rebuilt the tabs; the saved edit is handed back only when the
		// detail tab is current.
		if (saveInstanceState.containsKey("edit")) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
			if (frag instanceof FragTrackDetail) {
				EditTrasa editTrasa = (EditTrasa) saveInstanceState.getSerializable("edit");
				((FragTrackDetail) frag).setEditTrasa(editTrasa);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
		if (frag instanceof FragTrackDetail) {
			// With unsaved edits the back press is held and the dialog is shown instead;
			// mIsChangingTab stays false, so the negative button then finishes the activity.
			if (!((FragTrackDetail) frag).isItemEdited()) {
				super.onBackPressed();
			} else {
				DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, 
						R.string.warning, "trackEdited", getSupportFragmentManager());
			}
		} else if (frag instanceof FragTrackGraph) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onTabChanged(String id) {

	}
	
	@Override
	public void onReauthenticateError() {
	}

	@Override
	public void onResponse(JSONObject result, KJPDARequest.KJPDARequestType requestType) {
		// The trasy and seznamBodu replies are persisted asynchronously and end in onSaveTaskEnd;
		// a zmenaTrasy reply closes the activity only when Status is 0, otherwise the user stays
		// on the screen.
		switch (requestType) {
		case trasy:
			Log.e("ActivityTrackDetail", "onResponse: new SaveTask");
			new SaveTask(this.getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(result);
			break;
		case seznamBodu:
			Log.e("ActivityTrackDetail", "bodyGrafy: " + result.toString());
			new SaveTask(this.getContentResolver(), this, SaveTask.SaveTaskType.seznamBodu).execute(result);
			break;
		case zmenaTrasy:
			CallRoot callResult = NetworkUtils.INSTANCE.parse(result, CallRoot.class);
			if (callResult.Status == 0) {
				this.finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Clears any progress dialog before showing the connection error alert.
		DialogHelper.INSTANCE.dismissProgressDialog();
		
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
		Log.e("ActivityTrackDetail", "error", error);
	}

	@Override
	public void onSaveTaskEnd(Object data, SaveTask.SaveTaskType taskType) {
		// Only a finished trasy save is acted on, by dismissing progress and reloading through
		// onHeaderLeftBtnClick; seznamBodu completions are ignored.
		switch (taskType) {
		case trasy:
			DialogHelper.INSTANCE.dismissProgressDialog();
			onHeaderLeftBtnClick();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
	
	@Override
	public void beforeTabChanged(String tag) {
		
    	// Reports the screen for the target tab, then, when the target is the graph, checks the
    	// current detail fragment for unsaved edits.
    	if (tag.equals("1"))
    	{
    		GAHelper.sendScreenName(GAScreen.ZobrazeniGrafuKTrase);
    		Log.e("GAHelper", "GAScreen.ZobrazeniGrafuKTrase");
    	}
    	else if (tag.equals("0"))
    	{
    		GAHelper.sendScreenName(GAScreen.DetailTrasy);
    		Log.e("GAHelper", "GAScreen.DetailTrasy");
    	}
		if(tag.equals("1")){
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
			if (frag instanceof FragTrackDetail) {
				FragTrackDetail fragTrack = (FragTrackDetail) frag;
				if (fragTrack.isItemEdited()) {
					// Marks the dialog as coming from a tab switch so that the negative button
					// only cancels the flag instead of finishing.
					mIsChangingTab = true;
					DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", 
							getSupportFragmentManager());
				}
			}
		}
	}
	
	@Override
	public void beforeTabChanged(int current) {
		// Same as the tag-based overload, keyed by tab index: 1 is the graph and 0 is the detail.
		if(current == 1){
			GAHelper.sendScreenName(GAScreen.ZobrazeniGrafuKTrase);
			Log.e("GAHelper", "GAScreen.ZobrazeniGrafuKTrase");
		}else if(current == 0){
			GAHelper.sendScreenName(GAScreen.DetailTrasy);
			Log.e("GAHelper", "GAScreen.DetailTrasy");
		}
		if(current == 1){
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
			if (frag instanceof FragTrackDetail) {
				FragTrackDetail fragTrack = (FragTrackDetail) frag;
				if (fragTrack.isItemEdited()) {
					mIsChangingTab = true;
					DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", 
							getSupportFragmentManager());
				}
			}
			
		}
		

	}
	
	@Override
	public boolean isPossibleExitActivity() {
		// Returns false while a tab switch is waiting on the unsaved-edit dialog.
		return !mIsChangingTab;
	}
	
	@Override
	public void setPossibleExitActivity(boolean isPossibleExit) {
		
	}

	@Override
	public void onHeaderLeftBtnClick() {
		if (mHeader != null) {
			mHeader.setupForEditTrack();
		}
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
		if (frag instanceof FragTrackDetail) {
			((FragTrackDetail) frag).reload();
		}
	}

	@Override
	public void onHeaderRightBtnClick() {
		if (mHeader != null) {
			mHeader.setupForEditTrack();
		}
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
		if (frag instanceof FragTrackDetail) {
			((FragTrackDetail) frag).onHeaderRightBtnClick();
		} else if (frag instanceof FragTrackGraph) {
			// On the graph tab with no pending switch this simply closes; otherwise the edit left
			// in the detail fragment (tag "0") is saved through that fragment.
			if (!mIsChangingTab) {
				this.finish();
			} else {
				// we need save track
				FragTrackDetail fragTrackDetail = (FragTrackDetail) 
						getSupportFragmentManager().findFragmentByTag("0");
				fragTrackDetail.onHeaderRightBtnClick();
			}
		}		
	}
	
    public interface OnTrackLoadCompleteListener {
    	public void onTrackLoadComplete();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 6 with result 2 reports invalid route points, and then still goes on to the data
		// check below.
		if (requestCode == 6) {
			if (resultCode == 2) {
				Rtns.ShowAlertDialog(R.string.error, R.string.routeHasNotValidPoints, this);
			}
		}
		
		// Any result without a "data" extra, including a cancelled one, stops here.
		if (data == null || !data.hasExtra("data"))
			return;

		switch (requestCode) {
		case 2:
			// For request 2, RESULT_OK means the user asked to add a new purpose, which opens an
			// empty text editor; any other code carries the selected Seznam item.
			if (resultCode == RESULT_OK) { 
				// add new ucel trasy
				Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
				if (frag instanceof FragTrackDetail) {
					((FragTrackDetail) frag).showEdit(ActivityEdit.FragEditType.ucelTrasy, "");
				}
			} else {				
				// vybrana polozka ze seznamu
				Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
				if (frag instanceof FragTrackDetail) {
					((FragTrackDetail) frag).handleEditList((Seznam) data.getSerializableExtra("data"));
				}
			}
			break;
		case 4:
			// For request 4, -2 asks to show the purpose list preselected with the current ucel;
			// any other code must be a valid FragEditType ordinal, e.g. 0 maps to values()[0], and
			// the text in "data" is applied to that field.
			if (resultCode == -2) {
				// Zobraz seznam ucelu trasy				
				Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
				if (frag instanceof FragTrackDetail) {
					((FragTrackDetail) frag).showEditList(SeznamMeta.TypSeznamu.ucelTrasy, 
							((FragTrackDetail) frag).getEditTrasa().ucel);
				}
			} else { 
				// uloz zmenu textu
				Fragment frag = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
				if (frag instanceof FragTrackDetail) {
					((FragTrackDetail) frag).handleEdit(ActivityEdit.FragEditType.values()[resultCode], data.getStringExtra("data"));
				}	
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive saves through the header's right-button path; negative either leaves the
		// activity (dialog from back press) or keeps the current tab and clears the pending
		// switch.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			onHeaderRightBtnClick();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// if it is not because user click on another tab, skip it and exit
			if (!mIsChangingTab) {
				this.finish();
			} else {
				mIsChangingTab = false;
			}
			break;
		default:
			break;
		}
	}

}
