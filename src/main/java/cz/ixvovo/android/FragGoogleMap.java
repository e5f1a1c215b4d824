package cz.ixvovo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class FragGoogleMap extends SupportMapFragment {

	/**
	 * Attaches a one-entry argument bundle, so the fragment always has non-null arguments.
	 */
	public static FragGoogleMap newInstance() {
		FragGoogleMap googleMap = new FragGoogleMap();
		Bundle bundle = new Bundle();
		bundle.putString("dummy", "dummy");
		googleMap.setArguments(bundle);
		return googleMap;
	}

	public static void setupView(View mapView, Activity activity) {
		// Adds a transparent FrameLayout that fills the map view; mapView must be a ViewGroup or
		// the cast fails.
		FrameLayout frameLayout = new FrameLayout(activity);
		frameLayout.setBackgroundResource(android.R.color.transparent);
		((ViewGroup) mapView).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

}
