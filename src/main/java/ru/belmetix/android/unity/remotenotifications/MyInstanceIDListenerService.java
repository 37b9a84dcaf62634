/*
 * Handles InstanceID token refresh callbacks by restarting registration through
 * RemoteNotifications.StartReg, with log lines before and after so each refresh can be traced.
 */
package ru.belmetix.android.unity.remotenotifications;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Restarts registration when the application's InstanceID token is refreshed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh start");
        RemoteNotifications.StartReg(this);
        Log.d(TAG, "onTokenRefresh end");
    }
}
