/*
 * Wires one Android screen to a background session service through broadcasts. onCreate picks the
 * message texts, binds the views and listeners, loads the two push settings and registers the
 * status receiver, which stays registered until onDestroy. onResume rebuilds the push, GPS log and
 * video lists from external storage each time the screen comes back, so files written meanwhile
 * appear. Clicks start the service with the login extras, broadcast a text or numeric command on
 * one action, rewrite the settings file, or drive the camera view. onItemClick plays a chosen clip
 * in a fresh view.
 */
package com.teldano.trueeyevehicle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's screen. messageSpin holds the user's messages (m2m_message arrays) in the device language, chosen by the
 * same rule as FCMMessagingService.GetC2DM; the list adapters read their delete question from it. Login starts
 * Background, Send hands a command to its MessageReceiver, and what Background broadcasts shows in the status text.
 * The Sound and Push boxes keep the push settings in setup3.hss ("sond,push"), which FCMMessagingService reads, and
 * the push list shows the push log. The GPS log buttons send their commands to Background, and the log list shows
 * the GPS log files. The camera view previews and records clips into TrueEye/, which the video list shows; tapping a
 * clip plays it, or says that it can't.
 */
public class TrueEyeVehicle extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * This is static so the list adapters can reach it without holding the screen. Each onCreate
	 * replaces it, so it holds the texts of the last screen created.
	 */
	static ArrayAdapter<CharSequence> messageSpin;

	private EditText editID;
	private EditText editPasswd;
	private EditText editPhone;
	private EditText editM2M;
	private EditText editCommand;
	private TextView textStatus;
	private ImageView imageView;
	private CheckBox checkSound;
	private CheckBox checkPush;
	private ListView listPush;
	private ListView listLog;
	private ListView listVideo;
	private CameraView cameraView;

	/**
	 * The receiver is registered in onCreate rather than onResume, so status updates keep arriving
	 * while the screen is paused. Each extra overwrites the status text in turn, so only the last
	 * key the Bundle yields stays visible.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (key.equals("teldano_img")) {
					// two bytes of size, big-endian, then the JPEG
					byte[] img = (byte[]) value;
					// Worked example: first bytes 0x01 and 0x2C give (1 << 8) + 44 = 300, so
					// offsets 2 to 301 are decoded. The & 0xFF keeps a byte such as 0x90 from
					// turning negative.
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 2, ((img[0] & 0xFF) << 8) + (img[1] & 0xFF)));
					value = "image";
				} else if (value instanceof long[]) {
					// Arrays.toString shows the numbers, e.g. [3, 7], where the array's own
					// toString would not.
					value = Arrays.toString((long[]) value);
				} else if (value instanceof byte[]) {
					value = ((byte[]) value).length + " bytes";
				}
				textStatus.setText(key + ": " + value);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// matches needs the whole language code to be ko, so every other language gets the English
		// texts.
		if (getResources().getConfiguration().locale.getLanguage().matches("ko")) {
			messageSpin = ArrayAdapter.createFromResource(this, R.array.m2m_message_kor, android.R.layout.simple_spinner_item);
		} else {
			messageSpin = ArrayAdapter.createFromResource(this, R.array.m2m_message_eng, android.R.layout.simple_spinner_item);
		}

		editID = (EditText) findViewById(R.id.editID);
		editPasswd = (EditText) findViewById(R.id.editPasswd);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editM2M = (EditText) findViewById(R.id.editM2M);
		editCommand = (EditText) findViewById(R.id.editCommand);
		textStatus = (TextView) findViewById(R.id.textStatus);
		imageView = (ImageView) findViewById(R.id.imageView);
		checkSound = (CheckBox) findViewById(R.id.checkSound);
		checkPush = (CheckBox) findViewById(R.id.checkPush);
		listPush = (ListView) findViewById(R.id.listPush);
		listLog = (ListView) findViewById(R.id.listLog);
		listVideo = (ListView) findViewById(R.id.listVideo);
		listVideo.setOnItemClickListener(this);
		cameraView = new CameraView(this);
		((FrameLayout) findViewById(R.id.frameCamera)).addView(cameraView);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		checkSound.setOnClickListener(this);
		checkPush.setOnClickListener(this);
		findViewById(R.id.btnGpsStart).setOnClickListener(this);
		findViewById(R.id.btnGpsStop).setOnClickListener(this);
		findViewById(R.id.btnProviderLog).setOnClickListener(this);
		findViewById(R.id.btnRecord).setOnClickListener(this);
		findViewById(R.id.btnPicture).setOnClickListener(this);

		// both settings are on ("1") until setup3.hss says otherwise
		String[] setup = {"1", "1"};
		try {
			// The file holds two flags, e.g. 1,0 for sound on and push off. A missing file throws
			// here and leaves the defaults.
			setup = readText(openFileInput("setup3.hss")).split(",");
		} catch (IOException e) {
		}
		checkSound.setChecked(setup[0].equals("1"));
		checkPush.setChecked(setup[1].equals("1"));

		// This is the same action Background broadcasts its status on.
		registerReceiver(serviceReceiver, new IntentFilter(Background.TELDANO_SERVICE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		ArrayList<String> pushes = new ArrayList<String>();
		try {
			// Lines are split on CRLF and empty ones are dropped, so a trailing line break adds no
			// row. A missing file leaves the list empty.
			for (String line : readText(new FileInputStream(sdPath + "/TrueEyeVehicle/Push/TrueEyeVehicle.psh")).split("\r\n")) {
				if (!line.isEmpty())
					pushes.add(line);
			}
		} catch (IOException e) {
		}
		// All three adapters are rebuilt on each resume; the tests pause and resume the screen to
		// make it list new files.
		listPush.setAdapter(new MyAdapterP(this, pushes));
		listLog.setAdapter(new MyAdapter(this, fileNames(sdPath + "/TrueEyeVehicle/Log")));
		listVideo.setAdapter(new MyAdapterV(this, fileNames(sdPath + "/TrueEye")));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLogin:
				// the servers come from the settings Background opens, where they are set; else Background's own
				SharedPreferences prefs = getSharedPreferences("TrueEyeVehicle", MODE_PRIVATE);
				Intent background = new Intent(this, Background.class);
				background.putExtra("update_ID", editID.getText().toString());
				background.putExtra("update_passwd", editPasswd.getText().toString());
				background.putExtra("phone_num", editPhone.getText().toString());
				background.putExtra("m2m_num", editM2M.getText().toString());
				background.putExtra("phone_push", FirebaseInstanceId.getInstance().getToken());
				for (String key : new String[] {"server_ip", "server_port", "server_ip2", "server_port2"})
					background.putExtra(key, prefs.getString(key, null));
				startService(background);
				break;
			case R.id.btnSend:
				// Text commands use this action, and sendCommand uses it for numeric ones; the two
				// differ only in the extra's key.
				Intent message = new Intent("com.teldano.TrueEyeVehicle.MESSAGE");
				message.putExtra("teldano_message", editCommand.getText().toString());
				sendBroadcast(message);
				break;
			case R.id.checkSound:
			case R.id.checkPush:
				try {
					FileOutputStream fos = openFileOutput("setup3.hss", MODE_PRIVATE);
					// Both flags are written together whichever box was tapped, so the file always
					// holds both. For example, sound on and push off writes 1,0.
					fos.write(((checkSound.isChecked() ? "1" : "0") + "," + (checkPush.isChecked() ? "1" : "0")).getBytes());
					fos.close();
				} catch (IOException e) {
				}
				break;
			case R.id.btnGpsStart:
				sendCommand(Background.CMD_START_GPS_LOG);
				break;
			case R.id.btnGpsStop:
				sendCommand(Background.CMD_STOP_GPS_LOG);
				break;
			case R.id.btnProviderLog:
				sendCommand(Background.CMD_START_PROVIDER_LOG);
				break;
			case R.id.btnRecord:
				// One button toggles recording. When not recording, a tap starts a recording only
				// while the camera is on; otherwise it does nothing.
				if (cameraView.bIsRec)
					cameraView.stopRecording();
				else if (cameraView.bIsCamOn)
					cameraView.startRecording();
				break;
			case R.id.btnPicture:
				if (cameraView.bIsCamOn)
					cameraView.takePicture();
				break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// a player takes one data source, so each file gets a new MovieView
		FrameLayout frameMovie = (FrameLayout) findViewById(R.id.frameMovie);
		frameMovie.removeAllViews();
		MovieView movieView = new MovieView(this);
		frameMovie.addView(movieView);
		// The row item is the bare file name, so the path is rebuilt from the same folder onResume
		// lists. If startPlay fails, the unused view is removed and item 71 of the message texts
		// is shown.
		if (!movieView.startPlay(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TrueEye/" + parent.getItemAtPosition(position))) {
			frameMovie.removeView(movieView);
			textStatus.setText(messageSpin.getItem(71));
		}
	}

	/**
	 * Sends one of Background's CMD constants as an int extra on the action that Send uses.
	 */
	private void sendCommand(int cmd) {
		Intent message = new Intent("com.teldano.TrueEyeVehicle.MESSAGE");
		message.putExtra("teldano_cmd", cmd);
		sendBroadcast(message);
	}

	/**
	 * Returns an empty list when the folder is missing, because File.list then gives null. Sorting
	 * puts the 14-digit clip names in the order of their digits.
	 */
	private static ArrayList<String> fileNames(String dir) {
		ArrayList<String> names = new ArrayList<String>();
		String[] files = new File(dir).list();
		if (files != null) {
			Arrays.sort(files);
			names.addAll(Arrays.asList(files));
		}
		return names;
	}

	private static String readText(FileInputStream fis) throws IOException {
		// Reads the stream into a single array, closes it, and decodes the bytes with the default
		// charset.
		byte[] data = new byte[fis.available()];
		fis.read(data);
		fis.close();
		return new String(data);
	}
}
