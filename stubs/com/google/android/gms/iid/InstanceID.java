package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' instance id, which the game supplies; no GCM server is
 * asked. The install's id is made once and kept in the app's preferences, and a token joins it
 * with the sender and scope, so it stays the same for one install and sender.
 */
public class InstanceID {
	private static final String PREFS = "com.google.android.gms.iid";
	private static final String KEY_ID = "id";

	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty())
			throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id + ":" + authorizedEntity + ":" + scope;
	}
}
