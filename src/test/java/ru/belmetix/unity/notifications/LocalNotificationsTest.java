/*
 * Tests the schedule, cancel, show and boot paths of LocalNotifications under Robolectric. Two
 * helpers read state back: storedIds parses the JSON list kept in shared preferences, and alarmIds
 * reads each pending alarm's id from its intent. Tests compare both, since an entry and its alarm
 * must change together. Fired alarms and the boot broadcast are delivered only when the main
 * looper is idled.
 */
package ru.belmetix.unity.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import ru.belmetix.unity.BelmetixUnityActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

	/**
	 * Computed once at class load. 3600000 ms is one hour, so it stays in the future during a run.
	 */
	static final long IN_AN_HOUR = System.currentTimeMillis() + 3600000L;

	Application app;
	AlarmManager alarmManager;
	NotificationManager notificationManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Init runs before each test with a fresh activity.
		LocalNotifications.Init("Notifications", Robolectric.setupActivity(BelmetixUnityActivity.class));
	}

	private static List<String> storedIds(Context context) throws Exception {
		// The JSON array sits in a preference file, under a key, both named
		// NOTIFICATIONS_SHARED_PREF. The default "[]" applies when nothing is stored, so an empty
		// store gives an empty list.
		JSONArray stored = new JSONArray(context.getSharedPreferences(
				LocalNotifications.NOTIFICATIONS_SHARED_PREF, Context.MODE_PRIVATE)
				.getString(LocalNotifications.NOTIFICATIONS_SHARED_PREF, "[]"));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < stored.length(); i++)
			ids.add(stored.getJSONObject(i).getString("id"));
		return ids;
	}

	private static List<String> alarmIds(AlarmManager alarmManager) {
		List<String> ids = new ArrayList<String>();
		// Relies on the entry's id being the last path segment of the alarm intent's data Uri,
		// e.g. a Uri ending in /a gives "a".
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			ids.add(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment());
		return ids;
	}

	@Test
	public void scheduleKeepsOneEntryAndOneAlarmAnId() throws Exception {
		LocalNotifications.ScheduleNotification("a", String.valueOf(IN_AN_HOUR), "Title", "first", "icon");
		// Rescheduling "a" must replace it: one stored entry and one alarm, with the later time
		// and the new message.
		LocalNotifications.ScheduleNotification("a", String.valueOf(IN_AN_HOUR + 1000), "Title", "again", "icon");
		LocalNotifications.ScheduleNotification("b", String.valueOf(IN_AN_HOUR), "Title", "other", "icon");

		assertEquals(Arrays.asList("a", "b"), storedIds(app));
		List<String> alarms = alarmIds(alarmManager);
		assertEquals(2, alarms.size());
		assertTrue(alarms.containsAll(Arrays.asList("a", "b")));
		// alarmIds keeps the order of getScheduledAlarms, so the index found there picks the same
		// alarm.
		ScheduledAlarm alarmA = shadowOf(alarmManager).getScheduledAlarms().get(alarms.indexOf("a"));
		assertEquals(IN_AN_HOUR + 1000, alarmA.getTriggerAtMs());
		assertEquals("again", shadowOf(alarmA.operation).getSavedIntent()
				.getStringExtra(LocalNotifications.NOTIFICATION_MESSAGE));
	}

	@Test
	public void cancelDropsTheEntryAndItsAlarm() throws Exception {
		LocalNotifications.ScheduleNotification("a", String.valueOf(IN_AN_HOUR), "Title", "first", "icon");
		LocalNotifications.ScheduleNotification("b", String.valueOf(IN_AN_HOUR), "Title", "second", "icon");

		LocalNotifications.CancelNotification("a");

		assertEquals(Arrays.asList("b"), storedIds(app));
		// Cancelling "a" must drop both its stored entry and its alarm, leaving "b" untouched.
		assertEquals(Arrays.asList("b"), alarmIds(alarmManager));
	}

	@Test
	public void cancelAllEmptiesTheStoreAndEveryAlarm() throws Exception {
		LocalNotifications.ScheduleNotification("a", String.valueOf(IN_AN_HOUR), "Title", "first", "icon");
		LocalNotifications.ScheduleNotification("b", String.valueOf(IN_AN_HOUR), "Title", "second", "icon");

		LocalNotifications.CancelAllLocalNotifications();

		assertTrue(storedIds(app).isEmpty());
		assertTrue(alarmIds(alarmManager).isEmpty());
	}

	@Test
	public void clearAllRemovesShownNotifications() {
		// A null icon is passed; both notifications must still be posted.
		LocalNotifications.ShowNotification(app, "a", "Title", "first", null);
		LocalNotifications.ShowNotification(app, "b", "Title", "second", null);
		assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());

		LocalNotifications.ClearAllNotifications();

		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
	}

	@Test
	public void showFallsBackToInfoIconAndAppLabelAndOpensTheGame() {
		LocalNotifications.ShowNotification(app, "a", null, "Come back", "no_such_icon");

		// Notifications are posted under the id's hashCode; "a".hashCode() is 97.
		Notification notification = shadowOf(notificationManager).getNotification("a".hashCode());
		assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
		assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping must open BelmetixUnityActivity with the id in the localNotification extra.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BelmetixUnityActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("a", opened.getStringExtra("localNotification"));
	}

	@Test
	public void eachShownNotificationOpensTheGameWithItsOwnId() {
		LocalNotifications.ShowNotification(app, "a", "Title", "first", null);
		LocalNotifications.ShowNotification(app, "b", "Title", "second", null);

		// The first notification keeps its own id after the second is shown, so the two do not
		// share one content intent's extras.
		Notification first = shadowOf(notificationManager).getNotification("a".hashCode());
		assertEquals("a", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("localNotification"));
	}

	private String shownTitle(String id) {
		Notification notification = shadowOf(notificationManager).getNotification(id.hashCode());
		// Null when nothing is posted under the id's hashCode, which lets tests check that a
		// notification was not shown.
		return notification == null ? null
				: notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void firedAlarmShowsTheNotificationAndUnlogsIt() throws Exception {
		LocalNotifications.ScheduleNotification("a",
				String.valueOf(System.currentTimeMillis() + 60000), "Daily bonus", "Collect it", "icon");

		// Sending the PendingIntent fires the alarm at once instead of a minute later. Idling then
		// delivers it to the receiver, which shows and unlogs the entry.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Daily bonus", shownTitle("a"));
		assertTrue(storedIds(app).isEmpty());
	}

	@Test
	public void bootShowsDueEntriesAndRearmsFutureOnes() throws Exception {
		// Fire date a minute in the past, so this entry is already due at boot.
		LocalNotifications.ScheduleNotification("due",
				String.valueOf(System.currentTimeMillis() - 60000), "Missed", "Due already", "icon");
		LocalNotifications.ScheduleNotification("later", String.valueOf(IN_AN_HOUR), "Later", "Not yet", "icon");
		// A reboot drops every alarm; the store stays.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			alarmManager.cancel(alarm.operation);

		// The receiver's boot branch must show the due entry and drop it from the store, and
		// re-arm only the future one.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Missed", shownTitle("due"));
		assertNull(shownTitle("later"));
		assertEquals(Arrays.asList("later"), alarmIds(alarmManager));
		assertEquals(Arrays.asList("later"), storedIds(app));
	}
}
