/*
 * Robolectric tests, on the shared app harness, of GPS logging: from the screen's log buttons,
 * through the logged-in service, to the log files and the log list. Each test grants or withholds
 * fine location and logs in against the harness's local servers. It then feeds fixes and
 * accelerometer events through Robolectric's location and sensor shadows. The expected status and
 * file lines show the log format: date and time from the fix, signed coordinates with N/S and E/W,
 * and the last accelerometer reading.
 */
package com.teldano.trueeyevehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class GpsLogTest extends AppHarness {
	private final File logDir = new File(Environment.getExternalStorageDirectory(), "TrueEyeVehicle/Log");
	private LocationManager lm;
	private Sensor accelerometer;

	@Before
	public void device() {
		// UTC makes the date and time fields of a logged line depend on the fix's time alone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The logged lines carry this sensor's last values as their final three fields.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	private void fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // fixes come a second apart
		// The elapsed time is read after the clock has advanced, so each fix carries the clock as
		// it then stands.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		// Runs the main looper so the status broadcast reaches the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs two fixes with an accelerometer event between them, stops, and shows the log list again. */
	private ListView logTwoFixes() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		login("driver", "secret", PHONE);
		click(R.id.btnGpsStart);
		fix(37.5665, 126.978, 1797070830000L); // 2026-12-12 10:20:30 UTC
		// substring(13) drops the 13-character key with its colon and space, which leaves the
		// line's own leading space. Before any sensor event, the last three fields read 0.00.
		assertEquals(" $GPHAN,A,261212,102030,37.566500,126.978000,0.00,  0,    0,N,E,0.00,0.00,0.00", status().substring(13));
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0.5f, -9.81f, 1.25f}).build());
		// Negative latitude and longitude give S and W, and this line carries the accelerometer
		// values sent between the two fixes.
		fix(-33.8688, -151.2093, 1797070831000L);
		assertEquals("teldano_gps:  $GPHAN,A,261212,102031,-33.868800,-151.209300,0.00,  0,    0,S,W,0.50,-9.81,1.25", status());
		click(R.id.btnGpsStop);
		// Pausing and resuming re-runs onResume, so the log list reads the folder again.
		controller.pause().resume();
		return (ListView) screen.findViewById(R.id.listLog);
	}

	@Test
	public void gpsLogLinesGoToALogFileThatTheLogListShows() throws Exception {
		ListView list = logTwoFixes();
		// One start and stop make one file, with one line per fix.
		assertEquals(1, list.getAdapter().getCount());
		File log = new File(logDir, (String) list.getAdapter().getItem(0));
		assertTrue(log.getName().endsWith(".log"));
		assertEquals(2, Files.readAllLines(log.toPath()).size());
		assertTrue(Files.readAllLines(log.toPath()).get(1).endsWith("S,W,0.50,-9.81,1.25"));
	}

	@Test
	public void deleteDialogYesRemovesFileAndRowAndNoKeepsBoth() throws Exception {
		ListView list = logTwoFixes();
		File log = new File(logDir, (String) list.getAdapter().getItem(0));
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) { // "No", then "Yes"
			list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// BUTTON_POSITIVE is the No button in this dialog, so the first pass must keep both
			// the file and the row.
			boolean no = button == AlertDialog.BUTTON_POSITIVE;
			assertEquals(no, log.exists());
			assertEquals(no ? 1 : 0, list.getAdapter().getCount());
		}
	}

	@Test
	public void withoutLocationPermissionStartAsksForNoFixes() throws Exception {
		start();
		login("driver", "secret", PHONE);
		click(R.id.btnGpsStart);
		// Without the permission, the start command makes no request on the GPS provider.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void providerLogAsksTheBestProviderForFixes20MetresApart() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		login("driver", "secret", PHONE);
		click(R.id.btnProviderLog);
		String best = lm.getBestProvider(new Criteria(), true);
		// The best enabled provider for empty criteria must be asked for fixes at least 20 metres
		// apart.
		assertEquals(20f, shadowOf(lm).getLocationRequests(best).get(0).getMinUpdateDistanceMeters(), 0f);
	}
}
