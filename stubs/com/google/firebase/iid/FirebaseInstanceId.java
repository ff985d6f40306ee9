/*
 * Stand-in for Firebase's FirebaseInstanceId (an outside service that no registry here serves): this install's push
 * token, made once at random and kept for the life of the process.
 */
package com.google.firebase.iid;

import android.util.Log;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		Log.d("FirebaseInstanceId", "token asked for");
		// Never null here; the real getToken can be.
		if (token == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format("%02x", b));
			token = sb.toString();
		}
		return token;
	}
}
