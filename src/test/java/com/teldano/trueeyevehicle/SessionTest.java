/*
 * Tests the app's login and vehicle session end to end under Robolectric, through helpers
 * inherited from AppHarness that start the screen, type into it, log in and wait for the status
 * line. Each test logs in against the harness's auth and vehicle servers, then checks both sides:
 * the packets the vehicle server recorded in received, and the status text or broadcasts the app
 * shows. The sms helper builds a raw SMS-DELIVER PDU so that SMS handling gets the same intent a
 * phone delivers.
 */
package com.teldano.trueeyevehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class SessionTest extends AppHarness {
	@Test
	public void loginShowsTheLoginCode() throws Exception {
		start();
		login("driver", "secret", PHONE);
		// the auth answer 1;3;7 packs into (3 + 1) << 10 | 7
		waitForStatus("teldano_login: 4103");
		// received joins the four command letters to the body, so HT+C with body SID:... reads as
		// HT+CSID:...; the number in it is zero-padded to 16 digits.
		waitFor(() -> vehicle.count("HT+CSID:0000001011112222,gcm,") == 1);
		// The HA+P body is two 16-digit numbers back to back, the phone then the M2M number.
		assertTrue(vehicle.received.contains("HA+P" + "0000001011112222" + "0000001022223333"));
	}

	@Test
	public void passwordWithFormCharactersLogsIn() throws Exception {
		start();
		// Each of &, =, + and % would split or change an unencoded form field, so the same 3 and 7
		// giving 4103 proves the password reached the auth server intact.
		auth.addAccount("driver", "a&b=c+d%e", M2M, 3, 7);
		login("driver", "a&b=c+d%e", PHONE);
		waitForStatus("teldano_login: 4103");
	}

	@Test
	public void wrongPasswordShowsTheRefusal() throws Exception {
		start();
		login("driver", "wrong", PHONE);
		// -1 is the code shown for a refused login.
		waitForStatus("teldano_login: -1");
		type(R.id.editCommand, "HMCA1234");
		click(R.id.btnSend); // with no connection it is not sent
		assertEquals(0, vehicle.received.size());
	}

	@Test
	public void screenGoesOnWhileTheServerKeepsSilent() throws Exception {
		start();
		// Port 0 lets the system pick a free port.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes connections, answers none
		app().getSharedPreferences("TrueEyeVehicle", 0).edit().putString("server_port", String.valueOf(silent.getLocalPort()))
				.putString("server_port2", String.valueOf(silent.getLocalPort())).commit();
		// Closing after three seconds ends the app's hanging connection attempt.
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
		long begin = System.nanoTime();
		tapLogin("driver", "secret", PHONE);
		// 2000000000 ns is two seconds, less than the three the silent socket stays open, so the
		// tap must return without waiting on the vehicle connection.
		assertTrue(System.nanoTime() - begin < 2000000000L);
		waitForStatus("teldano_login: 4103");
	}

	@Test
	public void sessionComesUpOnTheSecondaryServerWhenThePrimaryIsClosed() throws Exception {
		start(true);
		login("driver", "secret", PHONE);
		// One HLBQ and one HA+P: the app asked for its session address once and logged in once on
		// the address it got.
		assertEquals(1, vehicle.count("HLBQ"));
		assertEquals(1, vehicle.count("HA+P"));
		waitForStatus("teldano_login: 4103");
	}

	@Test
	public void typedCommandArrivesAsOneFramedPacket() throws Exception {
		start();
		login("driver", "secret", PHONE);
		type(R.id.editCommand, "HMCA1234");
		screen.findViewById(R.id.btnSend).performClick();
		waitFor(() -> vehicle.received.contains("HMCA1234"));
	}

	@Test
	public void eachServerPacketComesBackAsItsBroadcast() throws Exception {
		start();
		login("driver", "secret", "01099998888");
		waitForStatus("teldano_login: 204"); // ACK+ for a phone the server doesn't know

		// Stray bytes ahead of real packets: the app must still find the packets that follow.
		vehicle.sendNoise(new byte[] {1, 2, 3});
		vehicle.sendText("Engine started");
		// The QACK body is 5000 as a 4-byte big-endian int.
		vehicle.sendQack(5000);
		Thread.sleep(300); // both in before the main thread shows either: each keeps its own broadcast
		waitForStatus("teldano_progress: 5000");
		assertTrue(broadcast("teldano_text", "Engine started"));

		// Seeded random pixels compress poorly, keeping the JPEG over 1024 bytes so sendImage
		// splits it into several HM+B packets that the app must put back together.
		BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				picture.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", jpeg);
		assertTrue(jpeg.size() > 1024);
		vehicle.sendImage(jpeg.toByteArray());
		waitForStatus("teldano_img: image");
		assertNotNull(((ImageView) screen.findViewById(R.id.imageView)).getDrawable());

		vehicle.addClip(1700000000, "clip".getBytes(StandardCharsets.US_ASCII));
		type(R.id.editCommand, "HMBQ0");
		screen.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status().startsWith("teldano_list: [1700000000, 0,"));
		type(R.id.editCommand, "HMBS1700000000");
		screen.findViewById(R.id.btnSend).performClick();
		waitForStatus("teldano_data: 327680 bytes");
	}

	@Test
	public void smsFromTheM2MNumberShowsAndOthersDoNot() throws Exception {
		start();
		login("driver", "secret", PHONE);
		waitForStatus("teldano_login: 4103");
		sms("01055554444", "Hello");
		// Running the main looper delivers the broadcast, so an unchanged status means the message
		// from an unknown number was ignored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("teldano_login: 4103", status());
		sms(M2M, "Door opened");
		waitForStatus("teldano_sms: Door opened");
	}

	@Test
	public void connectivityChangesShowAsSocketStatus() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names it
		shadowOf(cm).setActiveNetworkInfo(wifi);
		start();
		login("driver", "secret", PHONE);
		// The broadcast makes the app read the active network again after the shadow changed it.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> broadcast("teldano_status", "SocketConnected"));
		// No active network stands for no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> broadcast("teldano_status", "SocketDisconnected"));
	}

	@Test
	public void sessionComesBackWhenTheServerDropsTheLink() throws Exception {
		start();
		login("driver", "secret", PHONE);
		assertEquals(1, vehicle.count("HA+P"));
		vehicle.drop();
		// A second HA+P shows the app reconnected and logged in again on its own.
		waitFor(() -> vehicle.count("HA+P") == 2);
	}

	/** SMS_RECEIVED as the phone sends it: an ordered broadcast carrying a GSM SMS-DELIVER PDU (UCS-2 text). */
	private void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		pdu.write(from.length());
		// Type of address: unknown numbering type, ISDN plan.
		pdu.write(0x81);
		// Digits go in swapped pairs, an odd last digit padded with 0xF; "0105" gives 0x10, 0x50.
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		pdu.write(0); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] {0x62, 0x21, 0x21, 0x21, 0x43, 0x00, 0x00}); // 2026-12-12 12:34:00
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// With UCS-2 the user data length counts bytes, two for each character.
		pdu.write(body.length);
		pdu.writeBytes(body);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
		// "3gpp" marks the PDU as GSM rather than CDMA so it is parsed accordingly.
		intent.putExtra("format", "3gpp");
		app().sendOrderedBroadcast(intent, null);
	}
}
