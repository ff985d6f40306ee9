package com.teldano.trueeyevehicle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * The app's screen. messageSpin holds the user's messages (m2m_message arrays) in the device language, chosen by the
 * same rule as FCMMessagingService.GetC2DM; the list adapters read their delete question from it.
 */
public class TrueEyeVehicle extends Activity {
	static ArrayAdapter<CharSequence> messageSpin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		if (getResources().getConfiguration().locale.getLanguage().matches("ko")) {
			messageSpin = ArrayAdapter.createFromResource(this, R.array.m2m_message_kor, android.R.layout.simple_spinner_item);
		} else {
			messageSpin = ArrayAdapter.createFromResource(this, R.array.m2m_message_eng, android.R.layout.simple_spinner_item);
		}
	}
}
