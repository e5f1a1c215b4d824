/*
 * Keeps a single orientation-change flag in a retained fragment, so a caller can set it before the
 * activity is recreated and read it afterwards.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SaveOrientationStateFrag extends Fragment {

	private boolean isOrientationChanged;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true); // Save this fragment
	}

	public void setOrientationChanged(boolean state) {
		isOrientationChanged = state;
	}

	public boolean isOrientationChanged() {
		return isOrientationChanged;
	}

}
