/*
 * Holds one ExterniZarizeni in a fragment that asks to be retained, so a value stored through the
 * setter can be read back after the activity is recreated.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.ixvovo.android.model.ExterniZarizeni;

public class RetainedAktualniZarizeniFragment extends Fragment {
	
	private ExterniZarizeni zarizeni;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
	}
	
	public void setAktualniZarizeni(ExterniZarizeni externiZarizeni) {
		zarizeni = externiZarizeni;
	}
	
	public ExterniZarizeni getAktualniZarizeni() {
		return zarizeni;
	}
}
