/*
 * Handles two broadcasts. After a boot it re-arms the stored notifications; otherwise it treats
 * the intent as a fired alarm, reads the entry from its extras, shows it and then removes it from
 * the store.
 */
package ru.belmetix.unity.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms do not survive a reboot, so the stored entries are armed again.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d("RSN", "boot completed, rescheduling");
			LocalNotifications.RescheduleNotifications(context);
			return;
		}

		String id = intent.getStringExtra(LocalNotifications.NOTIFICATION_ID);
		// A missing fire date reads as 0.0.
		double fire_date = intent.getDoubleExtra(LocalNotifications.NOTIFICATION_FIREDATE, 0.0);
		String title = intent.getStringExtra(LocalNotifications.NOTIFICATION_TITLE);
		String message = intent.getStringExtra(LocalNotifications.NOTIFICATION_MESSAGE);
		String icon = intent.getStringExtra(LocalNotifications.NOTIFICATION_ICON);
		Log.d("RSN", "alarm for " + id);

		LocalNotifications.ShowNotification(context, id, title, message, icon);
		// Unlogged after showing, so the entry leaves the store that a boot reschedules from.
		LocalNotifications.UnlogNotification(context, id, fire_date, message);
	}
}
