// Stand-in for Google Play services' GoogleApiClient: connect() reports onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context.getApplicationContext());
		}

		/**
		 * The Api is ignored, and build() checks nothing, while the library's build() rejects a
		 * builder with no Api added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		/** The connection never fails here, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
	private boolean connecting, connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!connecting) return;
			connecting = false;
			connected = true;
			for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
