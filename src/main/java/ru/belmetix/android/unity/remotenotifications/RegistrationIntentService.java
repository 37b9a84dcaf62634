/*
 * Obtains a GCM registration token for the sender id that RemoteNotifications supplies, retrying
 * up to five times with a doubling delay. A new token that differs from the completed one is
 * passed to OnGetRegTokenHandler. A null token, or any exception, is only logged.
 */
package ru.belmetix.android.unity.remotenotifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// TAG is an interned string literal, so this lock serializes every run of this body in the
		// process.
		synchronized (TAG) {
			try {
				String authorizedEntity = RemoteNotifications.GetSenderId(this);
				Log.i(TAG,"authorizedEntity:" + authorizedEntity);

				InstanceID instanceID = InstanceID.getInstance(this);
				String token = null;
				Random random = new Random();
				// The start is 2000 to 2999 ms, e.g. 2500, then 5000, 10000 and 20000. Only
				// IOException attempts sleep, so there are at most four sleeps.
				long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
				for (int i = 1; i <= MAX_ATTEMPTS; i++) {
					Log.i(TAG, "attempt " + i + " backoff " + backoff);
					try {
						token = instanceID.getToken(authorizedEntity, "GCM", null);
						// A null result without an exception retries at once with no sleep, but
						// the backoff still doubles.
						if (token != null)
							break;
					} catch (IOException e) {
						e.printStackTrace();
						// The last failed attempt exits without a pointless sleep.
						if (i >= MAX_ATTEMPTS)
							break;
						try {
							Thread.sleep(backoff);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							// An interrupted sleep abandons the remaining attempts.
							break;
						}
					}
					backoff *= 2;
				}
				// This throw goes to the catch below, so it only produces a log line.
				if (token == null)
					throw new Exception("token is null");

				Log.i(TAG, "GCM Registration Token: " + token);

				String completedToken = RemoteNotifications.GetCompletedToken(this);
				Log.i(TAG,"completed token = " + completedToken);
				// A null completed token compares unequal, so the handler is called.
				boolean tokensEqual = token.equals(completedToken);
				Log.i(TAG,"tokensEqual = " + tokensEqual);
				if (!tokensEqual)
					RemoteNotifications.OnGetRegTokenHandler(token);

			} catch (Exception e) {
				Log.d(TAG, "Failed to complete token refresh", e);
			}
		}
	}
}
