// Stand-in for Firebase's FirebaseInstanceId: makes a random id and token once per process. The token
// reaches the app's onNewToken through the host (the test or the start), as FCM would deliver it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private final InstanceIdResult result;

	private FirebaseInstanceId() {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
		result = new InstanceIdResult(id, id + ":" + UUID.randomUUID().toString().replace("-", ""));
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	public InstanceIdResult getInstanceId() {
		return result;
	}

	public String getToken() {
		return result.getToken();
	}
}
