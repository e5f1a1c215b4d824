/*
 * Holds the "other" tab area. On each start it reads the shared isTrafficMap flag. When the flag
 * is set it only logs. Otherwise it stores the mapa traffic mode and puts a new FragOthers into
 * R.id.fragment_other, registering itself as that fragment's traffic listener.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.ixvovo.android.common.SharedSettingsHelper;

public class FragOther extends Fragment implements FragOthers.OnShowTraffic {

	public static final String IS_TRAFFIC_MAP = "isTrafficMap";

	FragOthers fragOthers;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_other, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(IS_TRAFFIC_MAP) == true) {
			Log.e("FragOthers.IS_TRAFFIC_MAP", "FragOther true -> showTraffic");
		} else {
			// Stores the enum's ordinal, so reordering TrafficMode changes what a saved value
			// means.
			SharedSettingsHelper.INSTANCE.saveValueInt("FragTraffic.mode", FragTraffic.TrafficMode.mapa.ordinal());
			showOthers();
		}
	}

	private void showOthers() {
		Log.e("FragOtherOrMap", "showOthers");

		// A new FragOthers replaces the previous one on every start that takes this branch.
		fragOthers = new FragOthers();
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		((ActivityTabHost) getActivity()).hideTrafficMap(false);
		ft.replace(R.id.fragment_other, fragOthers);
		ft.commit();
		// Registered after commit, which is fine because the commit runs later and FragOthers does
		// not read the listener during creation.
		fragOthers.registerListenerToShowTraffic(this);
	}

	@Override
	public void onShowTrafic() {
	}

}
