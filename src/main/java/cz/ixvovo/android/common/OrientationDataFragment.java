/*
 * Retained fragment that keeps several UI flags and a per-id map of big-marker flags across
 * activity recreation, because setRetainInstance keeps the same instance and its fields.
 */
package cz.ixvovo.android.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class OrientationDataFragment extends Fragment {
	
	private boolean isTabMapChosen;
	private boolean isShowedWindow;
	private int vozidloID;
	private boolean showWindowDeparture;
	private boolean showWindowArrival;
	private Map<Integer, Boolean> map;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true); // Save this fragment 
		
		// The map is created in onCreate, which a retained instance does not repeat on recreation,
		// so the marker flags persist; setBigMarker called before onCreate would find the map
		// null.
		map = new HashMap<Integer, Boolean>();
	}
	
	public void setMapChosen(boolean chosen) {
		isTabMapChosen = chosen;
	}
	
	public boolean isTabMapChosen() {
		return isTabMapChosen;
	}
	
	public void setShowedWindow(boolean showed) {
		isShowedWindow = showed;
	}
	
	public boolean isShowedWindow() {
		return isShowedWindow;
	}
	
	public void setBigMarker(int id, boolean show) {
		map.put(id, show);
	}
	
	public boolean isBigMarker(int id) {
		// An id that was never set reads as false.
		if(map.get(id) == null)
			return false;
		return map.get(id);
	}
	
	public boolean isShowWindowDeparture() {
		return showWindowDeparture;
	}
	
	public boolean isShowWindowArrival() {
		return showWindowArrival;
	}
	
	public void setShowWindowDeparture(boolean showWindowDeparture) {
		this.showWindowDeparture = showWindowDeparture;
	}

	public void setShowWindowArrival(boolean showWindowArrival) {
		this.showWindowArrival = showWindowArrival;
	}
}
