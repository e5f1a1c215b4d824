package cz.ixvovo.android;

import android.support.v4.app.Fragment;

import cz.ixvovo.android.model.Vozidlo;

/**
 * Base of the main screen's tabs: they share the vehicle that ActivityTabHost holds and reload
 * when another vehicle is picked.
 */
public class FragmentRoot extends Fragment implements ActivityTabHost.TabHostListener {

	public Vozidlo getVehicle() {
		return ((ActivityTabHost) getActivity()).vozidlo;
	}

	@Override
	public void onUnitChanged() {
	}
}
