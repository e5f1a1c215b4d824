// Stand-in for Firebase's InstanceIdResult: the instance id and its token.
package com.google.firebase.iid;

public final class InstanceIdResult {
	private final String id, token;

	InstanceIdResult(String id, String token) {
		this.id = id;
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
