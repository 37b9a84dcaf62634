package ru.belmetix.unity.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belmetix.unity.notifications.LocalNotificationsTest.alarmIds;
import static ru.belmetix.unity.notifications.LocalNotificationsTest.storedIds;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import ru.belmetix.unity.BelmetixUnityActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsReceiverTest {

	Application app;
	AlarmManager alarmManager;
	NotificationManager notificationManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalNotifications.Init("Notifications", Robolectric.setupActivity(BelmetixUnityActivity.class));
	}

	private String shownTitle(String id) {
		Notification notification = shadowOf(notificationManager).getNotification(id.hashCode());
		return notification == null ? null
				: notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void firedAlarmShowsTheNotificationAndUnlogsIt() throws Exception {
		LocalNotifications.ScheduleNotification("a",
				String.valueOf(System.currentTimeMillis() + 60000), "Daily bonus", "Collect it", "icon");

		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Daily bonus", shownTitle("a"));
		assertTrue(storedIds(app).isEmpty());
	}

	@Test
	public void bootShowsDueEntriesAndRearmsFutureOnes() throws Exception {
		LocalNotifications.ScheduleNotification("due",
				String.valueOf(System.currentTimeMillis() - 60000), "Missed", "Due already", "icon");
		LocalNotifications.ScheduleNotification("later",
				String.valueOf(System.currentTimeMillis() + 3600000), "Later", "Not yet", "icon");
		// A reboot drops every alarm; the store stays.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			alarmManager.cancel(alarm.operation);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Missed", shownTitle("due"));
		assertEquals(null, shownTitle("later"));
		assertEquals(Arrays.asList("later"), alarmIds(alarmManager));
		assertEquals(Arrays.asList("later"), storedIds(app));
	}
}
