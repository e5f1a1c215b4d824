// Stand-in for Google Play services' LocationServices: the fused location API read from the platform.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
