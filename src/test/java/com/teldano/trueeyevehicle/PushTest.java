/*
 * Robolectric tests of push handling. FCMMessagingService receives each message as a started
 * intent whose extras are the data fields. It writes the message to the push log in external
 * storage, newest line first, and raises a notification unless the screen's Push box is off. The
 * expected log lines show how a title's label becomes the logged text, and how some payloads add a
 * value to it. The screen is opened only where the settings file or the push list is under test,
 * and the last test covers the token service when a token is already saved.
 */
package com.teldano.trueeyevehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The first test finds even this folder's parent missing, so the service itself creates the
	 * folders.
	 */
	private final File pushDir = new File(Environment.getExternalStorageDirectory(), "TrueEyeVehicle/Push");

	/** The push service hands one data message to the app. */
	private void deliver(String title) {
		Intent push = new Intent(app, FCMMessagingService.class).putExtra("title", title).putExtra("message", "from the car");
		// The service is destroyed after each message, so every delivery runs on a fresh instance.
		Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1).destroy();
	}

	private List<String> pushLog() throws Exception {
		return Files.readAllLines(new File(pushDir, "TrueEyeVehicle.psh").toPath());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void deliveredMessageIsLoggedFirstAndNotifiedWithATapThatOpensTheScreen() throws Exception {
		assertFalse(pushDir.getParentFile().exists());
		deliver("Engine started: 1,20,205");
		deliver("Door opened: 1,20,205");
		// The later message comes first in the file. Each line is the label, two spaces and an @
		// followed by more text.
		assertTrue(pushLog().get(0).startsWith("Door opened  @"));
		assertTrue(pushLog().get(1).startsWith("Engine started  @"));
		Notification notification = notifications().get(0);
		// The notification title is the label before the colon, without its payload.
		assertEquals("Door opened", notification.extras.getString(Notification.EXTRA_TITLE));
		// The tap's saved intent must open the screen.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TrueEyeVehicle.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void withPushOffTheMessageIsLoggedButNotNotified() throws Exception {
		TrueEyeVehicle screen = Robolectric.buildActivity(TrueEyeVehicle.class).setup().get();
		// Push starts out checked, so one click turns it off and rewrites the settings file as
		// 1,0.
		screen.findViewById(R.id.checkPush).performClick();
		deliver("Door opened: 1,20,205");
		assertTrue(pushLog().get(0).startsWith("Door opened  @"));
		assertTrue(notifications().isEmpty());
		// the setting holds when the screen opens again
		screen = Robolectric.buildActivity(TrueEyeVehicle.class).setup().get();
		assertFalse(((android.widget.CheckBox) screen.findViewById(R.id.checkPush)).isChecked());
	}

	@Test
	public void withAnEmptySettingsFileTheMessageIsLoggedAndNotified() throws Exception {
		// This leaves a zero-length settings file.
		app.openFileOutput("setup3.hss", Context.MODE_PRIVATE).close();
		FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
		// on a thread of its own, as the push service delivers, so that a hang shows
		Thread push = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Door opened: 1,20,205"))));
		// As a daemon, the thread cannot keep the test JVM alive if it hangs.
		push.setDaemon(true);
		push.start();
		push.join(5000);
		// A thread still running after five seconds counts as a hang.
		assertFalse(push.isAlive());
		assertTrue(pushLog().get(0).startsWith("Door opened  @"));
		// An empty settings file leaves notifications on.
		assertEquals(1, notifications().size());
	}

	@Test
	public void theTwentyFirstMessageDropsTheOldest() throws Exception {
		deliver("Trunk opened: 1,20,205");
		for (int i = 0; i < 20; i++)
			deliver("Door opened: 1,20,205");
		// The log keeps 20 lines, so the 21st delivery drops the oldest one, the trunk message.
		assertEquals(20, pushLog().size());
		for (String line : pushLog())
			assertTrue(line.startsWith("Door opened"));
	}

	@Test
	public void statusLabelsAndTheirFields() throws Exception {
		// Each of the five timeout labels is logged as itself, with the payload left off.
		for (String label : new String[] {"Engine stopped by timeout", "Door closed by timeout", "Window closed by timeout", "Light OFF by timeout", "Alarm OFF by timeout"}) {
			deliver(label + ": 1,20,205");
			assertTrue(pushLog().get(0).startsWith(label + "  @"));
		}
		deliver("Starting engine for charging battery: 1,20,188");
		// This label and the next add a voltage taken from the payload's third field: 188 gives
		// 11.0V and 171 gives 10.0V.
		assertTrue(pushLog().get(0).startsWith("Starting engine for charging battery:11.0V  @"));
		deliver("Battery voltage too low: 1,20,171");
		assertTrue(pushLog().get(0).startsWith("Battery voltage too low:10.0V  @"));
		deliver("Over speed: 120,1700000000,1000,1,20,205");
		assertTrue(pushLog().get(0).startsWith("Over speed  @"));
		// Over speed takes a longer payload. The service keeps its first field, 120, in the static
		// overSpeed and also sets totalSize; the test reads both by reflection.
		assertEquals(120, (int) ReflectionHelpers.getStaticField(FCMMessagingService.class, "overSpeed"));
		assertEquals(1134, (int) ReflectionHelpers.getStaticField(FCMMessagingService.class, "totalSize"));
		deliver("RERR: 1,20,205");
		// A label the service does not map is logged whole, payload included.
		assertTrue(pushLog().get(0).startsWith("RERR: 1,20,205  @"));
		deliver("OBDII=Engine oil low;1,20,205");
		// In the OBDII form, the text between = and ; is the label.
		assertTrue(pushLog().get(0).startsWith("Engine oil low  @"));
		// a payload that doesn't parse leaves the previous message
		deliver("Door opened: one,20,205");
		assertTrue(pushLog().get(0).startsWith("Engine oil low  @"));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleGivesTheKoreanText() throws Exception {
		deliver("Door opened: 1,20,205");
		// The ko qualifier makes the service pick the Korean texts, by the same rule the screen
		// uses.
		assertTrue(pushLog().get(0).startsWith("문이 열렸습니다  @"));
	}

	@Test
	public void pushListShowsTheLogAndDeleteTakesARowOut() throws Exception {
		deliver("Engine started: 1,20,205");
		deliver("Door opened: 1,20,205");
		TrueEyeVehicle screen = Robolectric.buildActivity(TrueEyeVehicle.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listPush);
		assertEquals(2, list.getAdapter().getCount());
		// The screen lists the log newest first.
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Door opened"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnPDelete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's question comes from the screen's message texts.
		assertEquals("Delete this item?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
		shadowOf(Looper.getMainLooper()).idle();
		// Yes takes the row out of the list.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Engine started"));
	}

	@Test
	public void tokenRefreshWithASavedTokenLogsItAndAsksForNone() throws Exception {
		pushDir.mkdirs();
		// A token is already saved in the push folder.
		try (FileOutputStream out = new FileOutputStream(new File(pushDir, "TrueEyeVehicle.tok"))) {
			out.write("saved-token".getBytes());
		}
		Robolectric.buildService(FCMInstanceIDService.class, new Intent(app, FirebaseInstanceIdService.class)).create().startCommand(0, 1);
		assertEquals("tokenSaved:saved-token", ShadowLog.getLogsForTag("TELDANO_FCM").get(0).msg);
		// No log under the FirebaseInstanceId tag means no new token was asked for.
		assertTrue(ShadowLog.getLogsForTag("FirebaseInstanceId").isEmpty());
	}
}
