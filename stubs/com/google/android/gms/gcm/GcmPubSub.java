package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for GCM topic subscriptions, which the game supplies; no GCM server is asked, so a
 * subscription is only logged.
 */
public class GcmPubSub {

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub();
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		Log.d("GcmPubSub", "subscribe " + topic);
	}
}
