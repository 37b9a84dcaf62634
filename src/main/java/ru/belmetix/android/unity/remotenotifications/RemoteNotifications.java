/*
 * Connects a Unity game to Google Cloud Messaging and shows the incoming messages as
 * notifications. Init keeps the Unity target object, the Activity and the token handler name in
 * static fields. It also saves the sender id, notification title and icon name to the app's
 * default shared preferences. It starts RegistrationIntentService only when Play Services are
 * available. ShowNotification later reads the title and icon back from those same preferences, so
 * they stay empty strings until Init has stored them.
 */
package ru.belmetix.android.unity.remotenotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

@SuppressWarnings("WeakerAccess, unused")
public class RemoteNotifications {

    public final static String LV = "0.9.3";

    private static final String TAG = "RemoteNotifications";

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call from this class; it
     * is null until Init runs.
     */
    private static String handlerName = null;

    /**
     * Activity passed to Init, reused as the Context for the Play Services check and for the
     * preferences that FinishRegToken writes.
     */
    private static Activity unityPlayerActivity = null;

    /**
     * Method name on the handler GameObject that receives the registration token string.
     */
    private static String onGetRegTokenHandlerName = null;

    /**
     * Preference keys under which these values are saved; each getter returns an empty string when
     * its key is absent.
     */
    public static final String GCM_SENDER_ID = "GCMSenderId";

    public static final String GCM_NOTIF_TITLE = "GCMNotifTitle";

    public static final String GCM_NOTIF_ICON = "GCMNotifIcon";

    public static final String GCM_COMPLETED_TOKEN = "GCMCompletedToken";

    public static void Init(
            String gameObjectName,
            Activity activity,
            String onGetRegTokenHandler,
            String googleSenderId,
            String notifTitle,
            String notifIcon) {

        Log.d(TAG, "Init, v" + LV);

        handlerName = gameObjectName;
        unityPlayerActivity = activity;
        onGetRegTokenHandlerName = onGetRegTokenHandler;
        // Values go to the default preferences file so that later callers, such as
        // ShowNotification running with a service Context, can read them after Init has returned.
        SharedPreferences prefs = getSharedPreferences(unityPlayerActivity);

        setSenderId(prefs, googleSenderId);
        setNotifTitle(prefs, notifTitle);
        setNotifIconName(prefs, notifIcon);

        // If Play Services are unavailable, the settings above are still saved but no registration
        // token is requested.
        if (checkPlayServices(unityPlayerActivity)) {
            StartReg(unityPlayerActivity);
        }

        Log.d(TAG, "Init, end");
    }

    public static String GetSenderId(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return getSenderId(sp);
    }

    private static String getSenderId(SharedPreferences sp) {
        return sp.getString(GCM_SENDER_ID, "");
    }

    private static void setSenderId(SharedPreferences sp, String googleSenderId) {
        // commit writes synchronously, so the value is stored before Init goes on to start
        // registration.
        sp.edit().putString(GCM_SENDER_ID, googleSenderId).commit();
    }

    private static String getNotifTitle(SharedPreferences sp) {
        return sp.getString(GCM_NOTIF_TITLE, "");
    }

    private static void setNotifTitle(SharedPreferences sp, String val) {
        sp.edit().putString(GCM_NOTIF_TITLE, val).commit();
    }

    private static String getNotifIconName(SharedPreferences sp) {
        return sp.getString(GCM_NOTIF_ICON, "");
    }

    private static void setNotifIconName(SharedPreferences sp, String val) {
        sp.edit().putString(GCM_NOTIF_ICON, val).commit();
    }

    public static String GetCompletedToken(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return getCompletedToken(sp);
    }

    private static String getCompletedToken(SharedPreferences sp) {
        return sp.getString(GCM_COMPLETED_TOKEN, "");
    }

    private static void setCompletedToken(SharedPreferences sp, String token) {
        sp.edit().putString(GCM_COMPLETED_TOKEN, token).commit();
    }

    public static void OnGetRegTokenHandler(String token) {
        // Unity receives the token as the single string argument of the method named in Init, on
        // the GameObject named in Init.
        sendUnityMessage(onGetRegTokenHandlerName, token);
        Log.d(TAG, "OnGetRegTokenHandler, token = " + token);
    }

    private static void sendUnityMessage(String handler, String value) {
        // The first argument is the GameObject name stored by Init, and the second is the method
        // called on it.
        UnityPlayer.UnitySendMessage(handlerName, handler, value);
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        // Builds the file name that default shared preferences use: the package name followed by
        // _preferences.
        return context.getPackageName() + "_preferences";
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void StartReg(Context context) {
        Log.d(TAG, "startReg");
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    public static void FinishRegToken(String token) {
        Log.i(TAG, "FinishRegToken start, for token = " + token);
        // Saves the token so that GetCompletedToken can return it later, using the Activity from
        // Init as Context.
        SharedPreferences prefs = getSharedPreferences(unityPlayerActivity);
        setCompletedToken(prefs, token);
        Log.i(TAG, "FinishRegToken end, for token = " + token);
    }

    /**
     * Subscribes the given registration token to every topic in TOPICS.
     *
     * @param token The registration token.
     */
    private static void subscribeTopics(Context context, String token) throws IOException {
        Log.d(TAG, "subscribeTopics start");

        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        for (String topic : TOPICS) {
            // Each topic name is prefixed to form a path, so global becomes /topics/global, the
            // same prefix RemoteNotificationsReceiver checks on the sender.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }

        Log.d(TAG, "subscribeTopics end");
    }
    private static final String[] TOPICS = {"global"};

    public static void ShowNotification(Context context, String message) {
        SharedPreferences prefs = getSharedPreferences(context);

        String title = getNotifTitle(prefs);
        String iconName = getNotifIconName(prefs);

        // Every message uses id 0, so a new notification replaces the one still on screen instead
        // of stacking beside it.
        int notifId = 0;

        ShowNotification(context, notifId, title, message, iconName);
    }

    public static void ShowNotification(Context context, int notifId, String title, String message, String iconName) {
        Log.d(TAG, "ShowNotification start");
        Log.d(TAG, "ShowNotification notifId = " + notifId);
        Log.d(TAG, "ShowNotification title = " + title);
        Log.d(TAG, "ShowNotification message = " + message);
        Log.d(TAG, "ShowNotification icon = " + iconName);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP finishes any activities above an existing instance of the launch activity and
        // brings that instance to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and request code 0 is shared by
        // every notification built here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Resolves the stored icon name among drawable resources; getIdentifier returns 0 when no
        // drawable matches, as with an empty name.
        int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown updates that notification in place.
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    /**
     * Checks whether Google Play Services are available on the device
     * and logs the result.
     */
    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
        boolean res;

        // Both failure branches only log and return false; no resolution dialog is offered, even
        // for errors the user could resolve.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "checkPlayServices. resultCode:" + resultCode);
            } else {
                Log.i(TAG, "checkPlayServices. This device is not supported.");
            }
            res = false;
        } else {
            Log.i(TAG, "checkPlayServices, ok.");
            res = true;
        }

        return res;
    }

}
