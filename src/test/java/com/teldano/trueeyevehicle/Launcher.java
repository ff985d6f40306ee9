package com.teldano.trueeyevehicle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric with the stand-in servers and a push message delivered, logs in as the stand-in's
 * account, prints the texts the screen shows and saves a screenshot (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
public class Launcher extends AppHarness {
	@Test
	public void launch() throws Exception {
		// a push message from the car, delivered by the stand-in push service, shows in the push list
		Intent push = new Intent(app(), FCMMessagingService.class).putExtra("title", "Door opened: 1,20,205");
		// Delivered before the screen opens, so the push list, which is read on resume, already
		// shows it.
		Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
		start();
		login("driver", "secret", PHONE);
		// Waits for Background's login result in the status before capturing.
		waitFor(() -> status().startsWith("teldano_login"));
		View screen = this.screen.getWindow().getDecorView();
		print(screen);
		// Drawing gives real pixels only in NATIVE graphics mode. The bitmap takes the decor
		// view's size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	private static void print(View view) {
		// Prints only texts that are shown on screen. An empty field prints its hint in brackets.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			if (text.length() > 0 || text.getHint() != null)
				System.out.println(text.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
