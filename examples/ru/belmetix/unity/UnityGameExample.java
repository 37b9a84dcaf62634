/*
 * Drives the game's startup, local-notification and push paths in one Robolectric run and prints
 * each step. The activity is built first because both Init calls take it. Alarms and services are
 * fired by hand. The push token is read back from the "Unity" log, where
 * UnityPlayer.UnitySendMessage writes each message sent to the game.
 */
package ru.belmetix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.belmetix.android.unity.remotenotifications.RegistrationIntentService;
import ru.belmetix.android.unity.remotenotifications.RemoteNotifications;
import ru.belmetix.android.unity.remotenotifications.RemoteNotificationsReceiver;
import ru.belmetix.unity.notifications.LocalNotifications;

/**
 * Plays the Unity game's part: it starts the activity and calls the plug-ins as the game's
 * scripts would, with every log line on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	/**
	 * Prints each lifecycle callback, so the output shows when the activity relays it.
	 */
	static class PrintingListener implements IActivityLifecycleListener {
		public void onCreate(Bundle savedInstanceState) { System.out.println("lifecycle: onCreate"); }
		public void onResume() { System.out.println("lifecycle: onResume"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { System.out.println("lifecycle: onActivityResult"); }
		public void onSaveInstanceState(Bundle outState) { System.out.println("lifecycle: onSaveInstanceState"); }
		public void onPause() { System.out.println("lifecycle: onPause"); }
		public void onStop() { System.out.println("lifecycle: onStop"); }
		public void onDestroy() { System.out.println("lifecycle: onDestroy"); }
	}

	@Test
	public void run() throws Exception {
		// Routes every android.util.Log line to standard output, including the plug-ins' messages
		// to the game.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notificationManager =
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		System.out.println("== the game starts its activity");
		ActivityController<BelmetixUnityActivity> controller = Robolectric.buildActivity(BelmetixUnityActivity.class);
		// Added before create() so the listener also sees onCreate.
		controller.get().addLifecycleListener(new PrintingListener());
		controller.create().start().resume();
		BelmetixUnityActivity activity = controller.get();

		System.out.println("== local notifications");
		LocalNotifications.Init("Notifications", activity);
		long now = System.currentTimeMillis();
		// The fire date goes in as a string of epoch milliseconds: now plus 60000 is one minute
		// ahead.
		LocalNotifications.ScheduleNotification("daily", String.valueOf(now + 60000), "Daily bonus", "Your bonus is ready", "");
		LocalNotifications.ScheduleNotification("weekly", String.valueOf(now + 7 * 86400000L), "Weekly chest", "Open your chest", "");
		// Cancelling the week-ahead entry (7 × 86400000 = 604800000 ms later) leaves the daily
		// one, so the count below should cover that alarm alone.
		LocalNotifications.CancelNotification("weekly");
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		System.out.println("alarms set: " + shadowOf(alarmManager).getScheduledAlarms().size());
		// Sending the alarm's PendingIntent fires it at once. The broadcast is only delivered when
		// the main looper is idled on the next line.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		printNotifications(notificationManager);

		System.out.println("== push notifications");
		// Once a package named com.google.android.gms is installed, GoogleApiAvailability reports
		// SUCCESS, so Init starts registration instead of only saving settings.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		RemoteNotifications.Init("Push", activity, "OnRegToken", "1234567890", "My Game", "");
		// Robolectric only records started services, so the registration intent is taken and
		// handled by hand.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
		List<ShadowLog.LogItem> toGame = ShadowLog.getLogsForTag("Unity");
		// The last "Unity" line reads Push.OnRegToken(token). Cutting from after the first '(' to
		// before the final character leaves the token, e.g. "Push.OnRegToken(xyz)" gives "xyz".
		String sent = toGame.get(toGame.size() - 1).msg;
		RemoteNotifications.FinishRegToken(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
		// Clears the daily notification so the next listing shows the pushed one alone.
		LocalNotifications.ClearAllNotifications();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "1234567890").putExtra("msg", "Your energy is full");
		// Calls onStartCommand directly with flags 0 and start id 1, which hands the "from" and
		// "msg" extras to onMessageReceived.
		Robolectric.buildService(RemoteNotificationsReceiver.class, push).create().startCommand(0, 1);
		printNotifications(notificationManager);

		System.out.println("== the game goes to the background and quits");
		controller.pause().stop().destroy();
	}

	private static void printNotifications(NotificationManager notificationManager) {
		for (Notification notification : shadowOf(notificationManager).getAllNotifications())
			System.out.println("notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
