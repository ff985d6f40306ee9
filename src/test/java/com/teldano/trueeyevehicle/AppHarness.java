package com.teldano.trueeyevehicle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.AuthStandIn;
import standin.VehicleStandIn;

/** The app's screen, its session service and the stand-in servers, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final String PHONE = "01011112222";
	static final String M2M = "01022223333";

	AuthStandIn auth;
	VehicleStandIn vehicle;
	ActivityController<TrueEyeVehicle> controller;
	TrueEyeVehicle screen;
	ServiceController<Background> service;

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	TrueEyeVehicle start() throws Exception {
		return start(false);
	}

	/** Starts both stand-ins, points the settings at them (the primary server at a closed port) and opens the screen. */
	TrueEyeVehicle start(boolean primaryClosed) throws Exception {
		auth = new AuthStandIn();
		auth.addAccount("driver", "secret", M2M, 3, 7);
		vehicle = new VehicleStandIn(PHONE, M2M);
		int primaryPort = vehicle.port();
		if (primaryClosed) {
			ServerSocket closed = new ServerSocket(0);
			primaryPort = closed.getLocalPort();
			closed.close();
		}
		// Login reads these four keys when it is tapped, so they are written before the screen
		// opens. Mode 0 is MODE_PRIVATE.
		app().getSharedPreferences("TrueEyeVehicle", 0).edit()
				.putString("server_ip", "127.0.0.1").putString("server_port", String.valueOf(primaryPort))
				.putString("server_ip2", "127.0.0.1").putString("server_port2", String.valueOf(vehicle.port()))
				.commit();
		controller = Robolectric.buildActivity(TrueEyeVehicle.class).setup();
		screen = controller.get();
		return screen;
	}

	/** Types a login, taps Login, runs the service start the screen asked for and waits for its connection attempts. */
	void login(String id, String passwd, String phone) {
		tapLogin(id, passwd, phone);
		// Idling the looper behind Background's workHandler field runs the queued connection work.
		// The field name must match Background's.
		shadowOf(((Handler) ReflectionHelpers.getField(service.get(), "workHandler")).getLooper()).idle();
	}

	/** The same without the wait: the service connects on its own worker thread while the screen goes on. */
	void tapLogin(String id, String passwd, String phone) {
		type(R.id.editID, id);
		type(R.id.editPasswd, passwd);
		type(R.id.editPhone, phone);
		type(R.id.editM2M, M2M);
		screen.findViewById(R.id.btnLogin).performClick();
		// Robolectric does not run startService, so the service is built from the intent the
		// screen asked for. startCommand(0, 1) passes flags 0 and start id 1.
		Intent started = shadowOf(app()).getNextStartedService();
		service = Robolectric.buildService(Background.class, started).create().startCommand(0, 1);
	}

	void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String status() {
		return ((TextView) screen.findViewById(R.id.textStatus)).getText().toString();
	}

	/** Runs the main looper until the condition holds, as the device's main thread would. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of at least 10 ms each give about five seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out; status: " + status());
	}

	void waitForStatus(String text) throws InterruptedException {
		waitFor(() -> status().equals(text));
	}

	/** Whether Background broadcast this value, whatever came after it (a reconnect may follow at once). */
	boolean broadcast(String key, String value) {
		// Searches every broadcast sent so far, not only the latest.
		return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> value.equals(i.getStringExtra(key)));
	}

	@After
	public void stopAll() throws Exception {
		// Each part is stopped only if it was started, since a test can fail before starting it.
		if (service != null)
			service.destroy();
		if (vehicle != null)
			vehicle.stop();
		if (auth != null)
			auth.stop();
	}
}
