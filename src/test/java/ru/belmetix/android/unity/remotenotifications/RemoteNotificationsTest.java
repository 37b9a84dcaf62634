/*
 * Tests RemoteNotifications registration and push display under Robolectric. Play services count
 * as present only once a package named com.google.android.gms is installed. Robolectric does not
 * run started services, so each test takes the started intent and handles it itself, then reads
 * what reached the game from the "Unity" log.
 */
package ru.belmetix.android.unity.remotenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.belmetix.unity.BelmetixUnityActivity;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationsTest {

	Application app;
	Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.setupActivity(BelmetixUnityActivity.class);
	}

	private void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	/** What the plug-ins sent to the game, as the Unity stand-in logs it. */
	private static List<String> unityMessages() {
		// Each item's msg has the form gameObject.method(message), in the order logged.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	/**
	 * Fails first if the started service is not RegistrationIntentService, then runs its
	 * onHandleIntent once.
	 */
	private void runRegistration(Intent started) {
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
	}

	@Test
	public void initRegistersAndSendsANewTokenOnlyOnce() {
		installPlayServices();
		RemoteNotifications.Init("Push", activity, "OnRegToken", "12345", "My Game", "push_icon");
		// GetSenderId reads back the sender that Init saved.
		assertEquals("12345", RemoteNotifications.GetSenderId(app));

		runRegistration(shadowOf(app).getNextStartedService());
		List<String> messages = unityMessages();
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("Push.OnRegToken("));
		// The token is what lies between "Push.OnRegToken(" and the closing ')'. Coming from
		// InstanceID, it has the form <install id>:12345:<scope>.
		String token = messages.get(0).substring("Push.OnRegToken(".length(), messages.get(0).length() - 1);

		RemoteNotifications.FinishRegToken(token);
		// After FinishRegToken marks the token as delivered, a second registration gets the same
		// token and must send nothing, so the count stays 1.
		RemoteNotifications.StartReg(app);
		runRegistration(shadowOf(app).getNextStartedService());
		assertEquals(1, unityMessages().size());
	}

	@Test
	public void initWithoutPlayServicesSavesSettingsAndStartsNothing() {
		RemoteNotifications.Init("Push", activity, "OnRegToken", "12345", "My Game", "push_icon");

		assertEquals("12345", RemoteNotifications.GetSenderId(app));
		// Without the Play services package, Init saves the sender but starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void emptySenderIdGivesUpAfterRetriesWithoutMessage() {
		installPlayServices();
		// InstanceID.getToken throws IOException when the sender is empty, so no token reaches the
		// game.
		RemoteNotifications.Init("Push", activity, "OnRegToken", "", "My Game", "push_icon");

		runRegistration(shadowOf(app).getNextStartedService());

		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void pushedMessageIsShownWithTheSavedTitle() {
		// Play services are not installed here, yet the title saved by Init is still used for the
		// push.
		RemoteNotifications.Init("Push", activity, "OnRegToken", "12345", "My Game", "push_icon");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "12345").putExtra("msg", "Your energy is full");

		// Calls onStartCommand directly; the GCM listener hands the "from" extra and all extras to
		// onMessageReceived.
		Robolectric.buildService(RemoteNotificationsReceiver.class, push).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pushed notification is expected under id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("My Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void tokenRefreshStartsRegistrationAgain() {
		// Each start of the instance-id listener counts as a token refresh, which must start
		// RegistrationIntentService again.
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
	}
}
