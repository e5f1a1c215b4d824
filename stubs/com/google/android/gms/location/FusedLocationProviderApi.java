// Stand-in for Google Play services' FusedLocationProviderApi: the platform LocationManager's last fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
	/** Last known GPS fix, else the network one; null while the client is not connected. */
	public Location getLastLocation(GoogleApiClient client) {
		if (!client.isConnected()) return null;
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
}
