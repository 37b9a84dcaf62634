/*
 * Schedules, cancels and shows Android local notifications for a Unity app, keeping a JSON list of
 * pending ones in SharedPreferences so they can be restored later. A public call without a Context
 * stores the entry, then sets an RTC_WAKEUP alarm whose PendingIntent broadcasts to
 * LocalNotificationsReceiver. Each alarm's Intent carries a per-id URI, so cancelling can rebuild
 * an equal PendingIntent from the id alone. RescheduleNotifications reads the stored list, re-arms
 * entries still in the future, shows past ones at once and keeps only the future ones. Init must
 * run first, as the methods without a Context read the Activity it stores.
 */
package ru.belmetix.unity.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications {
	/**
	 * Extra names for the alarm broadcast Intent; the stored JSON uses the short keys "id", "fd",
	 * "tit", "mes" and "ic" instead.
	 */
	public static final String NOTIFICATION_ID = "id",
			NOTIFICATION_FIREDATE = "firedate",
			NOTIFICATION_TITLE = "title",
			NOTIFICATION_MESSAGE = "message",
			NOTIFICATION_ICON = "icon";

	/**
	 * Target object name passed to UnitySendMessage; null until Init runs.
	 */
	private static String handlerName = null;
	/**
	 * Null until Init; every public method without a Context parameter dereferences it, so calling
	 * one before Init throws NullPointerException.
	 */
	private static Activity unityPlayerActivity = null;

	/**
	 * Serves both as the preferences file name and as the key holding the JSON array string inside
	 * it.
	 */
	public static final String NOTIFICATIONS_SHARED_PREF = "notifications";
	
	public static boolean groupNotifications = false;
	
	private LocalNotifications() {
		
	}
	
	private static void sendUnityMessage(String name, String message) {
		UnityPlayer.UnitySendMessage(handlerName, name, message);
	}
	
	private static void sendUnityMessage(String name) {
		UnityPlayer.UnitySendMessage(handlerName, name, "");
	}
	
    private static Uri MakeIntentData(Context context, String NotificationId) {
        return new Uri.Builder().scheme("rsnotif").authority(context.getPackageName()).path(NotificationId).build();
    }
	
	private static AlarmManager GetAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
    
	/**
	 * fire_date is epoch milliseconds as text; Double.parseDouble throws NumberFormatException for
	 * non-numeric input and NullPointerException for null.
	 */
	public static void ScheduleNotification(String notificationId, String fire_date, String title, String message, String icon) {
		Log.d("RSN", "ScheduleNotification call " + fire_date);

		ScheduleNotification(notificationId, Double.parseDouble(fire_date), title, message, icon);
	}
	
    private static void ScheduleNotification(String notificationId, double fire_date, String title, String message, String icon){
    	Log.d("RSN", "NOW IS " + System.currentTimeMillis());
    	
    	Context context = unityPlayerActivity.getApplicationContext();

    	// The entry is stored before the alarm is set so that RescheduleNotifications can restore
    	// it later. An earlier entry with this id is dropped first, as its alarm is replaced.
    	UnlogNotification(context, notificationId);
    	LogNotification(context, notificationId, fire_date, title, message, icon);
    	
    	ScheduleNotification(context, notificationId, fire_date, title, message, icon);
    }
	
    /**
     * Arms the alarm without touching the stored list, which lets RescheduleNotifications reuse
     * it. With FLAG_UPDATE_CURRENT, a second call for the same id gets the same PendingIntent with
     * refreshed extras, and AlarmManager.set replaces that earlier alarm instead of adding one.
     */
    public static void ScheduleNotification(Context context, String notificationId, double fire_date, String title, String message, String icon){
    	Log.d("RSN", "ScheduleNotification call");
    	
		final Intent pushIntent = new Intent(context, LocalNotificationsReceiver.class);
		pushIntent.putExtra(LocalNotifications.NOTIFICATION_ID, notificationId);
		pushIntent.putExtra(LocalNotifications.NOTIFICATION_FIREDATE, fire_date);
		pushIntent.putExtra(LocalNotifications.NOTIFICATION_TITLE, title);
		pushIntent.putExtra(LocalNotifications.NOTIFICATION_MESSAGE, message);
		pushIntent.putExtra(LocalNotifications.NOTIFICATION_ICON, icon);
		pushIntent.setData(MakeIntentData(context, notificationId));
		final PendingIntent pushPendingIntent = PendingIntent.getBroadcast(
										                context, 
										                pushIntent.getDataString().hashCode(),
										                pushIntent, 
										                PendingIntent.FLAG_UPDATE_CURRENT);
		
		final AlarmManager alarmManager = GetAlarmManager(context);
		
		// The cast drops any fraction, so 1500.9 fires at 1500 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, (long)fire_date, pushPendingIntent);
    }
    
    /**
     * Example with now = 1000: an entry with fd 2000 is re-armed and kept, while one with fd 900
     * is shown immediately and dropped from the list. A JSONException on any entry exits before
     * the commit, so the stored list stays unchanged even though earlier entries were already
     * re-armed or shown.
     */
    public static void RescheduleNotifications(Context context) {
    	try {    		
    		SharedPreferences prefs = context.getSharedPreferences(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, Context.MODE_PRIVATE);
    		JSONArray notifications = new JSONArray(prefs.getString(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, "[]"));
			 
			List<JSONObject> notificationsNew = new ArrayList<JSONObject>();		 	
    		
    		// An entry whose fd equals now counts as past and is shown instead of scheduled.
    		Double nowMillis = (double)Calendar.getInstance().getTimeInMillis();
    		
    		for (int i = 0; i < notifications.length(); i++) {
    			JSONObject notification = notifications.getJSONObject(i);
    			Double fd = notification.getDouble("fd");
    			if(fd > nowMillis)
    			{
    			    ScheduleNotification(
    			    		context, notification.getString("id"), 
    						fd.doubleValue(), 
    						notification.getString("tit"),
    						notification.getString("mes"),
    						notification.getString("ic"));			    				
    				notificationsNew.add(notification);
    			}
    			else{
    				ShowNotification(
    						context,
    						notification.getString("id"), 
    						notification.getString("tit"),
    						notification.getString("mes"),
    						notification.getString("ic"));	
    			}
    		}
			// The rewritten list contains only the entries that were re-armed.
			prefs
			    .edit()
			    .putString(
			    		LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
			    		new JSONArray(notificationsNew).toString())
			    .commit();
    	}
    	catch(JSONException e) {
    		Log.d("RSN", "rescheduleNotifications json error ");
    	} 
    }
    
    /**
     * Removes the stored entry first, so a later RescheduleNotifications cannot restore the alarm
     * cancelled here.
     */
    public static void CancelNotification(String notificationId) {
    	Context context = unityPlayerActivity.getApplicationContext();
    	
    	UnlogNotification(context, notificationId);
    	
    	_CancelNotification(context, notificationId);
    }
    
    /**
     * Only the data URI is set because extras are ignored by Intent equality; the same URI and
     * request code as in ScheduleNotification make this PendingIntent match the scheduled one.
     */
    private static void _CancelNotification(Context context, String notificationId) {
		final Intent pushIntent = new Intent(context, LocalNotificationsReceiver.class);
		pushIntent.setData(MakeIntentData(context, notificationId));
		final PendingIntent pushPendingIntent = PendingIntent.getBroadcast(
										                context, 
										                pushIntent.getDataString().hashCode(),
										                pushIntent, 
										                PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarmManager = GetAlarmManager(context);
		alarmManager.cancel(pushPendingIntent);
    }
    
    /**
     * Only ids found in the stored list are cancelled.
     */
    public static void CancelAllLocalNotifications() {
    	Context context = unityPlayerActivity.getApplicationContext();
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    			LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
    			Context.MODE_PRIVATE);
		String notifications = prefs.getString(
				LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
				"[]");

    	SharedPreferences.Editor prefsEditor = prefs.edit();

	    // The list is emptied before parsing, so if the stored JSON is unreadable it is still
	    // cleared but no alarm gets cancelled.
	    prefsEditor.putString(
	    		LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
	    		"[]").commit();
	    
    	try {
	    	JSONArray notificationsArray = new JSONArray(notifications);
	    	for (int i = 0; i < notificationsArray.length(); i++){
	        	JSONObject notificationDict = notificationsArray.getJSONObject(i);
	        	String notificationId = notificationDict.getString("id");
	        	_CancelNotification(context, notificationId);
	    	}
    	}
    	catch(JSONException e) {
    		Log.d("RSN", "cancelAll json error");
    	}
    }
    
    /**
     * Removes notifications already posted by this app; pending alarms and the stored list are
     * left as they are.
     */
    public static void ClearAllNotifications() {
    	Context context = unityPlayerActivity.getApplicationContext();
		NotificationManager notificationManager = 
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
    }
    
    /**
     * Appends without checking for an existing id; ScheduleNotification unlogs the id first so
     * each id appears once.
     */
    private static void LogNotification(
    		Context context, 
    		String notificationId, 
    		double fire_date, 
    		String title, String message, 
    		String icon
    ) {
    	try {
    		SharedPreferences prefs = context.getSharedPreferences(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
    				Context.MODE_PRIVATE);
    		JSONArray notifications = new JSONArray(prefs.getString(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
    				"[]"));

    		JSONObject notification = new JSONObject()
    				.put("id", notificationId)
    				.put("fd", fire_date)
    				.put("tit", title)
    				.put("mes", message)
    				.put("ic", icon);
    		
    		notifications.put(notification);
    		
			prefs
			    .edit()
			    .putString(
			    		LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
			    		notifications.toString())
			    .commit();
    	}
    	catch (JSONException e) {
    		Log.d("RSN", "logNotification json error");
    	}
    }
    
    /**
     * Decides whether a stored entry matches the given values and should be removed.
     */
    private interface NotificationComparer {
    	boolean equal(JSONObject o, String notificationId, double fire_date, String message) throws JSONException;
    }
    
    public static void UnlogNotification(
    		Context context, 
    		String notificationId
    ) {
    	// Matches on id alone; the 0.0 and "" arguments are ignored by this comparer.
    	UnlogNotification(context, notificationId, 0.0, "", new NotificationComparer() {
			public boolean equal(JSONObject notification, String notificationId, double fire_date, String message) 
					throws JSONException {
				return notification.getString("id").contentEquals(notificationId);
			}
    	});
    }
    
    public static void UnlogNotification(
    		Context context, 
    		String notificationId, 
    		double fire_date, 
    		String message
    ) {
    	// All three fields must match, with fd compared by exact double equality.
    	UnlogNotification(context, notificationId, fire_date, message, new NotificationComparer() {
			public boolean equal(JSONObject notification, String notificationId, 
					double fire_date, String message) throws JSONException {
				return notification.getString("id").contentEquals(notificationId) && 
						notification.getDouble("fd") == fire_date && 
						notification.getString("mes").contentEquals(message);
			}
    	});
    }
    
    /**
     * Rebuilds the list without every matching entry, not just the first, and commits the result;
     * a JSONException leaves the stored list untouched.
     */
    private static void UnlogNotification(
    		Context context, 
    		String notificationId, 
    		double fire_date, 
    		String message,
    		NotificationComparer comparer
    ) {
    	try {    		
    		SharedPreferences prefs = context.getSharedPreferences(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
    				Context.MODE_PRIVATE);
    		JSONArray notifications = new JSONArray(prefs.getString(
    				LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
    				"[]"));
			 
			 
			List<JSONObject> notificationsNew = new ArrayList<JSONObject>();
			
			for (int i = 0; i < notifications.length(); i++) {
				JSONObject notification = notifications.getJSONObject(i);
				if(!comparer.equal(notification, notificationId, fire_date, message)){			 
					notificationsNew.add(notification);
				}
			 }
			 
			prefs
			    .edit()
			    .putString(
			    		LocalNotifications.NOTIFICATIONS_SHARED_PREF, 
			    		new JSONArray(notificationsNew).toString())
			    .commit();
    	}
    	catch(JSONException e) {
    		Log.d("RSN", "unlogNotification json error");
    	}

    }
    
    /**
     * Posts a notification right away that opens the app's launch activity when tapped and
     * dismisses itself on tap.
     */
    public static void ShowNotification(Context context, String id, String title, String message, String icon) {
        Intent intentLaunchApp = context.getPackageManager().getLaunchIntentForPackage(
        		context.getPackageName());
        
        // Lets the launched activity read which notification opened it.
        intentLaunchApp.putExtra("localNotification", id);
        
        int ic = 0;
        // Looks the icon up by drawable name in this package; when no icon is given or the name is
        // not found, ic stays 0 and the system info icon is used.
        if(icon != null && icon != "") {
            ic = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        }
        if(ic == 0){
        	ic = android.R.drawable.ic_dialog_info;
        }
        
        // The request code is the notification id's hash, so each id gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes only that id's "localNotification" extra.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), intentLaunchApp, 
				PendingIntent.FLAG_UPDATE_CURRENT);

        // A null title falls back to the application label.
        NotificationCompat.Builder builder = 
        		new NotificationCompat.Builder(context)
        		.setSmallIcon(ic)
				.setContentTitle(title == null ? 
						context
							.getPackageManager()
							.getApplicationLabel(context.getApplicationInfo()) : title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);
    	
    	NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// Using the id's hash as the notification id means showing the same id again replaces the
    	// notification already on screen.
    	manager.notify(id.hashCode(), builder.build());
    }
    
    /**
     * Stores the Unity message target and the Activity whose application context the methods
     * without a Context use.
     */
    public static void Init(String handlerName, Activity unityPlayerActvity) {
        Log.d("RSN","initIPA Called within JAVA");
        LocalNotifications.handlerName = handlerName;
        LocalNotifications.unityPlayerActivity = unityPlayerActvity;
	}
}
