/*
 * Loads, on a background thread, the JSONArray that UsekyMeta.getUsekyBezGPS builds from the app's
 * content resolver, for delivery through the support loader framework.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cz.ixvovo.android.provider.UsekyMeta;

import org.json.JSONArray;

public class BodyLoader extends AsyncTaskLoader<JSONArray> {
	public BodyLoader(Context context) {
		super(context);
	}

	@Override
	public JSONArray loadInBackground() {
		return UsekyMeta.getUsekyBezGPS(getContext().getContentResolver());
	}

	
}
