/*
 * Runs as an Android background service that logs location and talks to a remote server over a
 * framed TCP protocol. onStartCommand takes server addresses, identities and credentials from the
 * start intent, registers receivers and queues SocketStart on a worker thread; SocketStart logs in
 * over HTTPS, connects and starts a CheckSocket reader thread. SendSocket writes one packet and
 * polls the volatile msgAck that the reader sets when a reply arrives, so the two must run on
 * different threads. Reader results, login codes and network changes are frozen into ShowSocket
 * runnables and broadcast under TELDANO_SERVICE, while CheckConnection and the connectivity
 * receiver reconnect when the link drops or the network kind changes.
 */
package com.teldano.trueeyevehicle;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A started service: onBind returns null, so other components drive it only through start intents
 * and the MESSAGE broadcast handled by MessageReceiver.
 */
public class Background extends Service {
	/**
	 * Bytes in each packet header, sent or received: 2 magic, 2 version, 4 command, 4 timestamp, 4
	 * body length; CheckSocket reads a body starting at this offset.
	 */
	public static final int HEADER_SIZE = 16;
	public static final int NOTIFY_SMS = 0x1001;
	public static final int NOTIFY_DATA = 0x1002;
	public static final int NOTIFY_CLOSE = 0x1004;
	public static final String NOTIFY_TELDANO = "Notify_Teldano";
	public static final String TELDANO_SERVICE = "com.teldano.TrueEyeVehicle.Background.SERVICE";

	/**
	 * Values of the teldano_cmd extra that MessageReceiver switches on.
	 */
	public static final int CMD_START_GPS_LOG = 0x1001;
	public static final int CMD_STOP_GPS_LOG = 0x1002;
	public static final int CMD_START_PROVIDER_LOG = 0x1004;
	public static final int CMD_STOP_PROVIDER_LOG = 0x1008;
	public static final int CMD_START_RECORDING = 0x1010;
	public static final int CMD_STOP_RECORDING = 0x1020;

	/**
	 * Codes the reader stores in msgAck, one per reply command, which SendSocket then returns to
	 * its caller.
	 */
	public static final int MSG_AACK_RECEIVED = 0x1001;
	public static final int MSG_ACK_RECEIVED = 0x1002;
	public static final int MSG_LACK_RECEIVED = 0x1004;
	public static final int MSG_CACK_RECEIVED = 0x1008;
	public static final int MSG_QACK_RECEIVED = 0x1010;
	
	private SharedPreferences prefs = null;
	private TelephonyManager TM = null;
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver connectivityReceiver = null;
	private BroadcastReceiver bootReceiver = null;
	private ConnectivityManager CM = null;
	private PhoneStateListener PL = null;
	private LocationManager LM = null;
	private NotificationManager NM = null;
	private MessageReceiver messageReceiver = null;
	private LocationListener LL = null;
	private Socket socket = null;
	private DataOutputStream out = null;

	private boolean bIsRunning = false;
	/**
	 * Reply handshake: SendSocket sets -1 and polls, and CheckSocket writes a reply code from its
	 * own thread, hence volatile.
	 */
	private volatile int msgAck = 0;
	/**
	 * Big-endian int from the first four body bytes of an ACK+ reply, checked by callers after
	 * SendSocket returns MSG_ACK_RECEIVED.
	 */
	private volatile int ackCode = 0;
	/**
	 * Set once SocketStart has finished registration on the second connection; the reconnect
	 * branches in CheckConnection and the connectivity receiver only act after this.
	 */
	private boolean SocketStarted = false;
	/**
	 * True while there is no open connection; CheckConnection calls SocketStart on every pass that
	 * sees true.
	 */
	private boolean bIsSocketClosed = true;
	private String SERVER_IP;
	private String SERVER_PORT;
	private int server_port;
	private String SERVER_IP2;
	private String SERVER_PORT2;
	private int server_port2;
	private int retry;
	private int updateRate;
	private int updateDist;
	/**
	 * Network kind from the connectivity receiver: 0 none, 1 Wi-Fi, 2 other, -1 before the first
	 * broadcast; state_1 keeps the previous value so a change can be detected.
	 */
	private int state = -1;
	private int state_1 = -1;
	private int state_ps_1 = 0;
	/**
	 * 1 after the last connectivity broadcast found a network, 0 after it found none; a repeated
	 * start command replays it as status 3 or 4.
	 */
	private int netState = 0;
	private String PHONE_NUM;
	private String PHONE_PUSH;
	private String TEL_NUM;
	private String PHONEID;
	private String M2MID;
	private String time;
	private String date;
	/**
	 * Lines built by locationListener, flushed to a log file at 3600 lines or when GPS logging
	 * stops.
	 */
	private ArrayList<String> gpsBuf;

	/**
	 * Set by a CheckSocket thread when it starts and cleared when the reader of the current socket
	 * exits; SocketStart and CheckConnection poll it to follow the reader's life.
	 */
	private boolean bSocketThreadRun = false;
	private boolean bSocketThreadRunning = true;
	/**
	 * Keeps CheckConnection and the startup connect loop going; cleared in onDestroy.
	 */
	private boolean bCheckConnection = false;
	/**
	 * Set by an HMBS send so each partial body read posts a progress percentage; cleared when the
	 * CACK reply completes.
	 */
	private boolean bPrgVideo = false;
	/**
	 * Selects the broadcast a new ShowSocket makes; ShowSocket copies it when constructed, so it
	 * has to be set right before each post.
	 */
	private int packetType = 0;
	
	private String text;
	private int up_size = 0;
	private int prgRV;
	private int prgVideo;
	/**
	 * Code broadcast as teldano_login with packetType 11: negative values for login or connect
	 * failures, packed reply fields after a passing login, or server ack codes.
	 */
	private int teldanoLogin = 0;

	/**
	 * Fields of the last line AuthServer read, split on ';'; static, and read afterwards by
	 * SocketStart to build teldanoLogin.
	 */
	private static String authType[];
    private String USERID;
    private String PASSWD;
    
    /**
     * Values of one outgoing header; SendSocket refills the single shared instance for every
     * packet.
     */
    public class SocketStruct {
    	int MessageAuth;
    	int ProtocolVer;
    	int Time;
    	int Length;
    }
    
	private SocketStruct socketData = new SocketStruct();
	private CheckSocket listenSocket;
	/**
	 * Output buffer shared by CACK bodies and reassembled images; ShowSocket reads it when it
	 * runs, not when it is posted.
	 */
	private byte[] videoBuf = new byte[1024*320];
	/**
	 * Entries from the last LACK reply, broadcast as teldano_list; holds at most 20.
	 */
	private long[] videoList = new long[20];
	/**
	 * Created in onStartCommand with no looper argument, so it posts to the thread running start
	 * commands, the main thread for a service; every ShowSocket except timeout handling goes here.
	 */
	private Handler socketHandler;
	// connects and sends off the main thread, one at a time
	private Handler workHandler;
	private Calendar cal = Calendar.getInstance();
	private SensorManager SM = null;
	private SensorEventListener SL = null;
	/**
	 * Latest accelerometer sample, appended to each location line.
	 */
	private float accX = 0;
	private float accY = 0;
	private float accZ = 0;
	private String bestProvider;

	/**
	 * Posts id, passwd and m2mnum as a form to the login endpoint and reads the reply line by
	 * line. Returns 0 at the first line whose first field is 1 or more, -2 if lines were read but
	 * none passed, and -1 if no line was handled. Exceptions while connecting, reading or parsing
	 * are swallowed and leave the result set so far; only the URL encoding, byte conversion and
	 * URL creation can throw to the caller.
	 */
	public static int AuthServer(String user, String passwd, String m2mnum) throws Exception {
		StringBuffer buf = new StringBuffer();
		int result = -1;
		
        // Replaces the calling thread's policy with one that only logs disk and network access, so
        // the blocking request below is reported instead of stopped.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.detectDiskReads()
		.detectDiskWrites()
		.detectNetwork()
		.penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

		// m2mnum is appended without encoding; SocketStart passes a slice of FormatPhoneNumber
		// output, which holds digits only.
		buf.append("id="+URLEncoder.encode(user, "UTF8")).append("&passwd="+URLEncoder.encode(passwd, "UTF8")).append("&m2mnum="+m2mnum);
		byte[] urlBody = buf.toString().getBytes("UTF8");

		URL url = new URL("https://auth.vehicle-portal.example/mobile/login.php");

		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream os = conn.getOutputStream();
			os.write(urlBody);
			os.flush();
			os.close();

			InputStream dis = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(dis));
			String line;

			// Each line replaces authType, so after the loop it holds the passing line or, if none
			// passed, the last line read.
			while((line = in.readLine()) != null) {
				authType = line.split(";");
				int auth = Integer.parseInt(authType[0]);

				if(auth >= 1) {
					result = 0;
					break;
				} else {
					// 서버응답 있으나 계정사용불가
					result = -2;
				}
			}
			in.close();
			
			
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Runs one full connect cycle and blocks throughout: HTTPS login, a first TCP session that
	 * sends HLBQ and waits for the server to end it, then a second session that registers the
	 * phone and push ids. Each outcome is broadcast as a teldanoLogin code. I/O failures leave
	 * bIsSocketClosed true so the startup loop or CheckConnection tries again. It is called from
	 * the worker thread, CheckConnection's thread and ShowSocket, and it replaces socket, out and
	 * listenSocket each time.
	 */
	public void SocketStart() {
		// The login drops the first four of M2MID's 16 digits: m2m_num 12-3456-7890 becomes
		// 0000001234567890 and then 001234567890.
		try {
			// authserver login
			String m2mnum = M2MID.substring(4);
			int Auth;
			try {
				Auth = AuthServer(USERID, PASSWD, m2mnum);
			} catch (Exception e) {
				e.printStackTrace();
				Auth = 0;
			}

			if (Auth!=0) {
				// -2 means the server answered but no line passed; the code sent is that line's
				// first field minus one, so a first field of 0 is broadcast as -1.
				if (Auth==-2) {
					// 계정오류 출력
					teldanoLogin = Integer.parseInt(authType[0])-1;
					packetType = 11;
					socketHandler.post(new ShowSocket());
					return;
				} else if (Auth==-3) {
					teldanoLogin = Integer.parseInt(authType[0])-1;
					packetType = 11;
					socketHandler.post(new ShowSocket());
					return;
				} else {
					// 인터넷 연결안됨
					teldanoLogin = -11;
					packetType = 11;
					socketHandler.post(new ShowSocket());
					return;
				}
			} else {
				// pack the second and third response fields into one login code
				teldanoLogin = (Integer.parseInt(authType[1])+1 << 10) | Integer.parseInt(authType[2]);
				packetType = 11;
				socketHandler.post(new ShowSocket());
			}
			
			// Only a passing login gets here; the primary address is tried first and the secondary
			// only when that connect throws.
			InetAddress host0 = InetAddress.getByName(SERVER_IP);
			InetSocketAddress socketAddr0 = new InetSocketAddress(host0, server_port);

			socket = new Socket();
			boolean connected = false;
			try {
				socket.connect(socketAddr0);
				connected = true;
			} catch (IOException | IllegalArgumentException e) {
				
			}
			if (connected == false) {
				InetAddress host1 = InetAddress.getByName(SERVER_IP2);
				InetSocketAddress socketAddr1 = new InetSocketAddress(host1, server_port2);
				connected = false;
				socket = new Socket();
				try {
					socket.connect(socketAddr1);
					connected = true;
				} catch (IOException | IllegalArgumentException e) {
					
				}
				if (connected == false) {
					// Both addresses failed: -1 is broadcast and bIsSocketClosed stays true, so a
					// later pass retries.
					teldanoLogin = -1;
					packetType = 11;
					socketHandler.post(new ShowSocket());				
					return;
				}
			}
				
			out = new DataOutputStream(socket.getOutputStream());

			// These flags are set before the reader starts because it loops on
			// bSocketThreadRunning and captures socket at construction, so socket already has to
			// hold this connection.
			bIsSocketClosed = false;			
			bSocketThreadRunning = true;
			listenSocket = new CheckSocket();
			listenSocket.start();
			
			// Wait until the reader has set bSocketThreadRun, so the reply to the next packet is
			// read.
			while (bSocketThreadRun==false) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// An AACK reply to HLBQ can rewrite SERVER_IP and server_port. The loop below blocks
			// until this connection's reader exits, which it does on end of stream or a read
			// error, and the reader then clears bSocketThreadRun.
			SendSocket("HLBQ" + M2MID);
			while (bSocketThreadRun==true) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			out.close();
			socket.close();

			// Reconnect to the primary address (an AACK reply may have updated it)
			InetAddress host2 = InetAddress.getByName(SERVER_IP);
			InetSocketAddress socketAddr2 = new InetSocketAddress(host2, server_port);

			socket = new Socket();
			// Unlike the first session this connect has no fallback; a failure throws IOException
			// to the catch below with bIsSocketClosed still true.
			socket.connect(socketAddr2);
			out = new DataOutputStream(socket.getOutputStream());

			bIsSocketClosed = false;
			bSocketThreadRunning = true;
			listenSocket = new CheckSocket();
			listenSocket.start();

			while (bSocketThreadRun==false) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 203 and 204 replies to the phone registration are forwarded as teldanoLogin; other
			// results pass without a broadcast.
			if (SendSocket("HA+P"+PHONEID+M2MID) == MSG_ACK_RECEIVED && (ackCode == 204 || ackCode == 203)) {
				teldanoLogin = ackCode;
				packetType = 11;
				socketHandler.post(new ShowSocket());
			}
			
			// Registers the push id under the phone id; 204 and 501 replies are forwarded the same
			// way.
			if (SendSocket("HT+CSID:" + PHONEID +",gcm,"+PHONE_PUSH) == MSG_ACK_RECEIVED && (ackCode == 204 || ackCode == 501)) {
				teldanoLogin = ackCode;
				packetType = 11;
				socketHandler.post(new ShowSocket());
			}

			// From here CheckConnection also restarts the link when the reader ends or the network
			// kind changes.
			SocketStarted = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			bIsSocketClosed = true;
		} catch (IOException e) {
			e.printStackTrace();
			bIsSocketClosed = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bIsSocketClosed = true;
		}
	}
	
	/**
	 * Closes the current stream and socket and marks the link closed; closing the socket makes a
	 * blocked read in that connection's CheckSocket fail, which ends the reader. It needs out and
	 * socket from an earlier SocketStart.
	 */
	public void SocketStop() {
		try {
			out.close();
			socket.close();
			bIsSocketClosed = true;
		} catch (IOException e) {
			e.printStackTrace();
			bIsSocketClosed = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bIsSocketClosed = true;
		}
	}
	
	/**
	 * Splits data into a four-character command and a body, writes one framed packet and waits up
	 * to 200 polls of 50 ms, about 10 seconds, for the reader to change msgAck from -1. Returns a
	 * MSG_ code, 0 for an unknown reply, or -1 on timeout or write failure; with null data or out
	 * nothing is sent and the current msgAck is returned. data needs at least four characters.
	 * Called on the reader thread it would wait out the full timeout, since no reply could be
	 * read.
	 */
	public int SendSocket(String data) {
    	if (data != null && out != null) {			
			int wait = 0;

			String header = data.substring(0,4);
			String body = data.substring(4,data.length());

			// packet header: magic, protocol version, command, timestamp, body length
			socketData.MessageAuth = 0xA55A;
			socketData.ProtocolVer = 0x0102;
			socketData.Time = (int)(System.currentTimeMillis() / 1000L);
			socketData.Length = body.length();
			boolean bInt = false;
				
			try {
				// HMBS and HMBQ carry a number: the body is parsed as an int and sent as four
				// big-endian bytes, so Length is 4 whatever the digit count; HMBS120 sends body
				// bytes 00 00 00 78. HMBS also turns on progress reports for the incoming reply.
				if (header.equals("HMBS") || header.equals("HMBQ")) {
					bInt = true;
					socketData.Length = 4;
					int images = Integer.parseInt(body);
					if (header.equals("HMBS"))
						bPrgVideo = true;
					// cleared before sending, so that an answer arriving at once is not lost
					msgAck = -1;
					// writeChar emits two bytes, high first, so the magic goes out as A5 5A and
					// the version as 01 02, the pattern CheckSocket checks; writeBytes keeps the
					// low byte of each char.
					out.writeChar(socketData.MessageAuth);
					out.writeChar(socketData.ProtocolVer);
					out.writeBytes(header);
					out.writeInt(socketData.Time);
					out.writeInt(socketData.Length);
					if (socketData.Length > 0) {

							out.writeInt(images);

					}
					out.flush();

					while (wait<200) {
						if (msgAck != -1)
							break;
						wait++;

						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The timeout event is posted to workHandler, so the restart in ShowSocket
					// runs on the worker after its current task.
					if (wait >= 200) {
						packetType = 7;
						workHandler.post(new ShowSocket());						
					}
				} else {
					msgAck = -1;
					out.writeChar(socketData.MessageAuth);
					out.writeChar(socketData.ProtocolVer);
					out.writeBytes(header);
					out.writeInt(socketData.Time);
					out.writeInt(socketData.Length);
					if (socketData.Length > 0) {
						if (bInt == false) {
							// Text bodies go out one byte per char, so Length in chars matches the
							// bytes written, and only single-byte characters keep their values.
							out.writeBytes(body);
						} else {
							int msg = Integer.parseInt(body);
							out.writeInt(msg);
						}
					}
					out.flush();
					
					while (wait<200) {
						if (msgAck != -1)
							break;
						wait++;

						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (wait >= 200) {
						packetType = 7;
						workHandler.post(new ShowSocket());												
					}	
				}
			} catch (IOException e) {
				// A failed write reports -1 like a timeout but posts no restart.
				msgAck = -1;
				e.printStackTrace();
			}
    	}
		return msgAck;
	}

	/**
	 * Keeps only the latest accelerometer values; locationListener reads them when it builds a
	 * line, so each line carries the last sample seen.
	 */
	public class sensorEventListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accX = event.values[0];
				accY = event.values[1];
				accZ = event.values[2];
			}
		}
	}

	public class locationListener implements LocationListener {

		/**
		 * Builds one comma-separated $GPHAN line from a fix, broadcasts it as teldano_gps and
		 * buffers it for the log file. The fix time is used when positive, otherwise the device
		 * clock, both through the shared cal in the default time zone.
		 */
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				if(loc.getTime() > 0){
					cal.setTimeInMillis(loc.getTime());
				} else {
					cal.setTimeInMillis(System.currentTimeMillis());
				}

				String line = " $GPHAN,";
				line += "A,";
				// Year mod 100, month and day are packed into one number and zero-padded to six
				// digits, yymmdd; time below is built the same way, so 14:05:09 gives 140509.
				date = String.format("%06d", (cal.get(Calendar.YEAR) % 100)*10000 + (cal.get(Calendar.MONTH)+1)*100 + cal.get(Calendar.DAY_OF_MONTH));
				line += date + ",";
				time = String.format("%06d", cal.get(Calendar.HOUR_OF_DAY)*10000 + cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND));
				line += time + ",";
				line += String.format("%3.6f", loc.getLatitude())+","; //latitude, 3.6f ".6f"
				line += String.format("%2.6f", loc.getLongitude())+","; //longtitude, 2.6f ".6f"
				// getSpeed is in metres per second, and this sends that value divided by 1000.
				line += String.format("%3.2f", loc.getSpeed()/1000.0F)+","; //speed, 3.2f ".2f"
				line += String.format("%3.0f", loc.getBearing())+","; //heading, 3.0f  ".0f"
				line += String.format("%5.0f", loc.getAltitude())+","; // height, 5.0f ".0f"
				// Hemisphere letters are added, but the numbers above keep their sign.
				if (loc.getLatitude() >= 0) {
					line += "N,"; // N/S
				} else {
					line += "S,";
				}
				if (loc.getLongitude() >= 0) {
					line += "E,"; // E/W
				} else {
					line += "W,";
				}
				line += String.format("%2.2f,", accX); //accX ".2f"
				line += String.format("%2.2f,", accY); // ".2f"
				line += String.format("%2.2f", accZ); // ".2f"
				Intent intent = new Intent(TELDANO_SERVICE);

				intent.putExtra("teldano_gps", line);
				sendBroadcast(intent);
				gpsBuf.add(line);
				// At one fix per second, the rate requested by CMD_START_GPS_LOG, 3600 lines is
				// about an hour; each flush writes a new timestamped file.
				if (gpsBuf.size() >= 3600) {
					WriteFile(gpsBuf);
					gpsBuf.clear();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {		
		}
	}

	/**
	 * Reader for one connection: assembles a 16-byte header and its body in data, resyncs byte by
	 * byte on a bad header, and dispatches on the command in header bytes 4 to 7. Replies to
	 * SendSocket are signalled through msgAck; other results are posted as ShowSocket events.
	 */
	public class CheckSocket extends Thread {
		// this reader's own connection: a reconnect may already have put a new one in socket
		private Socket mine = socket;
		
		public void run() {
	        // Holds a header plus body; a body that does not fit makes read throw
	        // IndexOutOfBoundsException, which ends the reader through the catch below.
	        byte[] data = new byte[1024*320];
	        byte[] imgBuf = new byte[1024*16];

			bSocketThreadRun = true;	
	        int len=0;
	        int newLen=0;
			int cmdLen =0;
			int imgLen = 0;

			while (bSocketThreadRunning) {
				try {
					if (len < HEADER_SIZE) {
						// Reads only the missing header bytes, so a short read just loops; -1
						// means the server closed the stream.
						int readByte = mine.getInputStream().read(data, len, HEADER_SIZE-len);

						if (readByte < 0) {
							break; 
						}
						len += readByte;
					} else {
						// A valid header starts A5 5A with version bytes of at least 1 and 2,
						// matching the 01 02 that SendSocket writes.
						if (data[0]==(byte)0xA5 && data[1]==0x5A && data[2]>=1 && data[3]>=2) {
							// Big-endian body length from header bytes 12 to 15: 00 00 01 00 is
							// 256.
							cmdLen = ((data[12] & 0xFF) << 24) + ((data[13] & 0xFF) << 16) + ((data[14] & 0xFF) << 8) + (data[15] & 0xFF);
							// The body arrives in as many reads as the stream gives; once newLen
							// reaches cmdLen, or for an empty body, the next pass dispatches.
							if (cmdLen > 0 && newLen < cmdLen) {
								int readByte = mine.getInputStream().read(data, newLen+HEADER_SIZE, cmdLen-newLen);

								if (readByte < 0) {
									break; 
								}
								newLen += readByte;
								if (bPrgVideo == true) {
									// For a 320000-byte body, 80000 bytes in gives 25 percent.
									prgVideo = (newLen*100)/cmdLen;
			    					packetType = 10;
			    					socketHandler.post(new ShowSocket());
								}

							} else {
								// The host is the text before the first ':' and the port follows
								// the first '/', so a body like h:x/8000 yields host h and port
								// 8000; SocketStart's second session connects to these.
								if (data[4]=='A' && data[5]=='A' && data[6]=='C' && data[7]=='K') {
									msgAck = MSG_AACK_RECEIVED;
									text = new String(data, HEADER_SIZE, cmdLen);
									int position = text.indexOf(':');
									SERVER_IP = text.substring(0, position);
									position = text.indexOf('/');
									SERVER_PORT = text.substring(position+1);
									server_port = Integer.parseInt(SERVER_PORT);
								} else if (data[4]=='A' && data[5]=='C' && data[6]=='K' && data[7]=='+') {
									msgAck = MSG_ACK_RECEIVED;
									ackCode = ((data[16] & 0xFF) << 24) + ((data[17] & 0xFF) << 16) + ((data[18] & 0xFF) << 8) + (data[19] & 0xFF);
								} else if (data[4]=='L' && data[5]=='A' && data[6]=='C' && data[7]=='K') {
									msgAck = MSG_LACK_RECEIVED;
									// data[19] is the fourth body byte and holds the entry count;
									// entry i is the big-endian int at 20 + 4i. A count above 20
									// overruns videoList and ends the reader through the
									// IndexOutOfBoundsException catch.
									for(int i=0;i < data[19] ; i++) {										
										videoList[i] = ((data[i*4+20] & 0xFF) << 24) + ((data[i*4+21] & 0xFF) << 16) + ((data[i*4+22] & 0xFF) << 8) + (data[i*4+23] & 0xFF);
									}
									
									packetType = 5;
			    					socketHandler.post(new ShowSocket());
								} else if (data[4]=='C' && data[5]=='A' && data[6]=='C' && data[7]=='K') {
									// msgAck is set last, so the waiting SendSocket returns only
									// after videoBuf holds the body and the broadcast is queued.
									System.arraycopy(data, HEADER_SIZE, videoBuf, 0, cmdLen);
									bPrgVideo = false;
			    					packetType = 1;
			    					socketHandler.post(new ShowSocket());
									msgAck = MSG_CACK_RECEIVED;
								} else if (data[4]=='Q' && data[5]=='A' && data[6]=='C' && data[7]=='K') {
									msgAck = MSG_QACK_RECEIVED;
									up_size = ((data[16] & 0xFF) << 24) + ((data[17] & 0xFF) << 16) + ((data[18] & 0xFF) << 8) + (data[19] & 0xFF);
									
									packetType = 6;
			    					socketHandler.post(new ShowSocket());
								} else if (data[4]=='H' && data[5]=='M' && data[6]=='+' && data[7]=='M') {
									// newLen equals cmdLen at this point, so the whole body
									// becomes the text.
									text = new String(data, HEADER_SIZE, newLen);
			    					packetType = 2;
			    					socketHandler.post(new ShowSocket());	
								} else if (data[4]=='H' && data[5]=='M' && data[6]=='+' && data[7]=='B') {
									// data[20..21]: total image size, data[22..23]: packet number (0 starts a new image)
									if (data[22]==0 && data[23] == 0) {
										imgLen = 0;
									}
									// The first eight body bytes, data[16..23], are the chunk
									// header; the rest is image data appended at imgLen. imgBuf
									// holds 16 KB, so a larger image ends the reader through the
									// catch.
									newLen -= 8;
									System.arraycopy(data, 24, imgBuf, imgLen, newLen);
									imgLen += newLen;
									int imgSize = ((data[20] & 0xFF) << 8) + (data[21] & 0xFF);
									// Done once the collected bytes reach the 16-bit size:
									// videoBuf gets the two size bytes and then the image, so size
									// 5000 is stored as 13 88. Otherwise progress is sent, and
									// 1200 of 5000 bytes gives 24 percent.
									if (imgLen >= imgSize) {
	    								System.arraycopy(imgBuf, 0, videoBuf, 2, imgSize);
	    								videoBuf[0] = data[20];
	    								videoBuf[1] = data[21];
										packetType = 8;
				    					socketHandler.post(new ShowSocket());
										imgLen = 0;
									} else {
										prgRV = (imgLen*100)/imgSize;
										packetType = 9;
										socketHandler.post(new ShowSocket());
									}
								} else {
			    					// An unknown command still ends a waiting SendSocket's poll,
			    					// with 0 as its result.
			    					msgAck = 0;
								}
								// Reset so the next pass starts a new header.
								len = 0;
								newLen = 0;
							}
						} else {
							// not the start of a packet: drop its first byte and look again
							System.arraycopy(data, 1, data, 0, HEADER_SIZE-1);
							len = HEADER_SIZE-1;
		    				continue;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					break;
				}
			}
			// Only the reader of the current connection tears it down; one left from a replaced
			// socket exits without closing the new connection or clearing the flag SocketStart
			// waits on.
			if (socket == mine) {
				SocketStop();
				bSocketThreadRun = false;
			}
		}
	}

	/**
	 * Polls every 50 ms until bCheckConnection is cleared: calls SocketStart while the link is
	 * closed, and restarts it when the network kind differs from the last one seen or the current
	 * reader has ended. SocketStart blocks, so one pass can take a full login and connect cycle.
	 */
	public class CheckConnection extends Thread {
		
		public void run() {
			while (bCheckConnection == true) {
				if (bIsSocketClosed == true)
					SocketStart();
				else if (SocketStarted==true && bIsSocketClosed==false && state != state_1) {
					SocketStop();
					SocketStart();
				} else if (SocketStarted==true && bSocketThreadRun == false) {
					SocketStop();
					SocketStart();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles MESSAGE broadcasts: a teldano_message string is a packet for SendSocket, anything
	 * else is read as a teldano_cmd code.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle msg = intent.getExtras();
			String data = msg.getString("teldano_message");
			if (data == null) { 
				// A missing teldano_cmd reads as 0, which matches no case.
				int info = msg.getInt("teldano_cmd");
				switch (info) {
					case CMD_START_GPS_LOG:
						updateRate = 1000;
						updateDist = 0;
						// Without either location permission the command is dropped and no updates
						// start.
						if (ActivityCompat.checkSelfPermission(Background.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Background.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
						// GPS fixes at most once per 1000 ms with no distance filter, delivered to
						// locationListener.
						LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateRate, updateDist, LL);
						break;
					case CMD_STOP_GPS_LOG:
						LM.removeUpdates(LL);
						updateRate = 0;
						updateDist = 0;
						// Writes what is left, so a short session also lands in a log file.
						if (gpsBuf.size() > 0) {
							WriteFile(gpsBuf);
							gpsBuf.clear();
						}
						break;
					case CMD_START_PROVIDER_LOG:
						LM.removeUpdates(LL);
						updateRate = 0;
						// Switches to the best enabled provider, updating on every 20 m of
						// movement with no time limit.
						updateDist = 20;
						LM.requestLocationUpdates(bestProvider, updateRate, updateDist, LL);
						break;
					case CMD_STOP_PROVIDER_LOG:
						break;
				}
			} else {
				// Sending blocks up to about 10 seconds, so it runs on the worker, queued behind
				// any connect already there; a 501 ack is forwarded as a login code.
				workHandler.post(new Runnable() {
					public void run() {
						int retCode = SendSocket(data);
						if (retCode == MSG_ACK_RECEIVED && ackCode == 501) {
							teldanoLogin = ackCode;
							packetType = 11;
							socketHandler.post(new ShowSocket());
						}
					}
				});
			}
		}
	}

	// each post keeps the event it was made for, so that a later event can't overwrite it before it runs
	private class ShowSocket implements Runnable {
		/**
		 * Field initializers run when the ShowSocket is constructed on the posting thread, which
		 * is what freezes these values.
		 */
		private int packetType = Background.this.packetType;
		private int teldanoLogin = Background.this.teldanoLogin;
		private String text = Background.this.text;
		private int up_size = Background.this.up_size;
		private int prgRV = Background.this.prgRV;
		private int prgVideo = Background.this.prgVideo;

		/**
		 * Turns the event into one broadcast under TELDANO_SERVICE, except type 7, which restarts
		 * the connection on the thread of the handler it was posted to.
		 */
		public void run() {
			Intent intent = new Intent(TELDANO_SERVICE);
	
			if (packetType==1) {
				// videoBuf is not frozen: this reads the service's buffer as it is when run is
				// called.
				intent.putExtra("teldano_data", videoBuf);
				sendBroadcast(intent);
			} else if (packetType==2) {
				intent.putExtra("teldano_text", text);
				sendBroadcast(intent);
			} else if (packetType==3) {
				intent.putExtra("teldano_status", "SocketConnected");
				sendBroadcast(intent);				
			} else if (packetType==4) {
				intent.putExtra("teldano_status", "SocketDisconnected");
				sendBroadcast(intent);								
			} else if (packetType==5) {
				intent.putExtra("teldano_list", videoList);
				sendBroadcast(intent);												
			} else if (packetType==6) {
				intent.putExtra("teldano_progress", up_size);
				sendBroadcast(intent);											
			} else if (packetType==7) {
				// Posted by SendSocket on timeout; SocketStart blocks, so this holds the worker
				// for a full reconnect.
				SocketStop();
				SocketStart();
			} else if (packetType==8) {
				intent.putExtra("teldano_img", videoBuf);
				sendBroadcast(intent);
			} else if (packetType==9) {
				intent.putExtra("teldano_prgRV", prgRV);
				sendBroadcast(intent);
			} else if (packetType==10) {
				intent.putExtra("teldano_prgVideo", prgVideo);
				sendBroadcast(intent);
			} else if (packetType==11) {
				intent.putExtra("teldano_login", teldanoLogin);
				sendBroadcast(intent);
			}
			packetType = 0;
		}
	}

	/**
	 * Keeps the digits 0 to 9 and left-pads with zeros to 16 characters, so 12-3456-7890 becomes
	 * 0000001234567890; longer input keeps all its digits, empty input gives sixteen zeros and
	 * null throws.
	 */
	public String FormatPhoneNumber(String number) {
		String FormattedString = "";
	
		for (int i = 0; i < number.length(); i++) {
			if (number.charAt(i) >= '0' && number.charAt(i) <= '9') {
				FormattedString = FormattedString + number.charAt(i); 
			}
		}
		for (int i = FormattedString.length(); i < 16; i++) {
			FormattedString = "0"+FormattedString;
		}
	
		return FormattedString;
	}

	/**
	 * Writes each line plus CR LF to a new file named from the current time as yyyyMMddHHmmss.log
	 * in the Log folder on external storage. The folder is created first, nothing is written
	 * unless storage is mounted read-write, and I/O errors are ignored; the caller clears the
	 * list. The local state here hides the network state field.
	 */
	public void WriteFile(ArrayList<String> gpsBuffer) {
		String state = Environment.getExternalStorageState();  
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File mLogFolder = new File(sdPath+"/TrueEyeVehicle/Log"); 
		mLogFolder.mkdirs(); 
		if(state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
	        long now = System.currentTimeMillis();
	        Date date = new Date(now);
	        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
	        String fileName = sdfNow.format(date)+".log";
			File save_file = new File(sdPath+"/TrueEyeVehicle/Log", fileName);
			try {
				save_file.createNewFile();
			} catch (IOException e1) {
			}
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(save_file.getAbsolutePath());
				for (int i=0; i<gpsBuffer.size(); i++) {
					fos.write((gpsBuffer.get(i).toString()+"\r\n").getBytes());
				}
				fos.close();
			} catch (IOException e) {

			}
		}
	}
	
	/**
	 * Gets system services, picks the best enabled location provider once and starts accelerometer
	 * sampling; receivers and networking wait for onStartCommand, which carries the server
	 * settings.
	 */
	public void onCreate() {
		super.onCreate();
		CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		LM = (LocationManager) getSystemService(LOCATION_SERVICE);
		LL = new locationListener();
		bestProvider = LM.getBestProvider(new Criteria(), true);
		SM = (SensorManager) getSystemService(SENSOR_SERVICE);
		SL = new sensorEventListener();
		SM.registerListener(SL, SM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stops CheckConnection's loop, closes an open link, unregisters the four receivers and both
	 * listeners, and quits the worker looper; the receivers and workHandler are created by the
	 * first onStartCommand.
	 */
	public void onDestroy() {
		bCheckConnection = false;
		if (bIsSocketClosed==false) 
			SocketStop();
		unregisterReceiver(smsReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(bootReceiver);
		unregisterReceiver(messageReceiver);
		LM.removeUpdates(LL);
		SM.unregisterListener(SL);
		workHandler.getLooper().quit();
		bIsRunning = false;
		super.onDestroy();
	}

	/**
	 * Every start refreshes addresses, ports, identities and credentials from the intent, with
	 * defaults for missing addresses and ports. Only the first start registers receivers, creates
	 * both handlers and the worker thread and queues the connect loop; later starts replay the
	 * last network status. START_REDELIVER_INTENT asks the system to restart the service with this
	 * intent if it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		updateRate = intent.getIntExtra("updateRate", 0);
		updateDist = intent.getIntExtra("updateDist", 0);		
		SERVER_IP = intent.getStringExtra("server_ip");
		if (SERVER_IP == null)
			SERVER_IP = "203.0.113.10";
		SERVER_PORT = intent.getStringExtra("server_port");
		if (SERVER_PORT == null)
			SERVER_PORT = "7755";
		// A non-numeric port extra throws NumberFormatException here.
		server_port = Integer.parseInt(SERVER_PORT);		
		SERVER_IP2 = intent.getStringExtra("server_ip2");
		if (SERVER_IP2 == null)
			SERVER_IP2 = "203.0.113.10";
		SERVER_PORT2 = intent.getStringExtra("server_port2");
		if (SERVER_PORT2 == null)
			SERVER_PORT2 = "7755";
		server_port2 = Integer.parseInt(SERVER_PORT2);		
		PHONE_NUM = intent.getStringExtra("phone_num");
		TEL_NUM = intent.getStringExtra("m2m_num");
		// Both ids are the 16-digit forms sent in packets; a missing phone_num or m2m_num throws
		// in FormatPhoneNumber.
		PHONEID = FormatPhoneNumber(PHONE_NUM);
		M2MID = FormatPhoneNumber(TEL_NUM);
		PHONE_PUSH = intent.getStringExtra("phone_push");
		USERID = intent.getStringExtra("update_ID");
		PASSWD = intent.getStringExtra("update_passwd");

		if (bIsRunning==false) {
			prefs = getSharedPreferences("TrueEyeVehicle", MODE_PRIVATE);
			
			registerReceiver(bootReceiver = new BroadcastReceiver() {
	        	@Override
	        	public void onReceive(Context context, Intent intent) {
	        		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
	        			Intent background = new Intent("Background");
	        			context.startService(background);
	        		}
	        	}
	        }, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));

			// Joins the bodies of all PDUs and takes the sender of the first, then compares the
			// sender's last nine characters with TEL_NUM's: 1234567890 and +11234567890 both give
			// 234567890. On a match the ordered broadcast is aborted, so lower-priority receivers
			// don't get it, and the text is forwarded as teldano_sms.
			registerReceiver(smsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
	
					if (bundle != null) {
						Object[] pdus = (Object[]) bundle.get("pdus");
		
						String str = "";
		
						String number = null;
		
						for (Object pdu : pdus) {
							SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
								str += msg.getDisplayMessageBody();
		
							if (number == null) {
								number = msg.getDisplayOriginatingAddress();
							}
						}
		
						String subStr = TEL_NUM.substring(TEL_NUM.length()-9);
						String numStr;
						
						if (number.length() >= 9)
							numStr = number.substring(number.length()-9);
						else
							numStr = number;

						if (numStr.equals(subStr)) {
							abortBroadcast();

							Intent intent1 = new Intent(TELDANO_SERVICE);
							intent1.putExtra("teldano_sms", str);
							sendBroadcast(intent1);
						}
					}
				}
			}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			
	        IntentFilter intentFilter = new IntentFilter();
	        
	        intentFilter.addAction("com.teldano.TrueEyeVehicle.MESSAGE");
			messageReceiver = new MessageReceiver();
			registerReceiver(messageReceiver, intentFilter);

			gpsBuf = new ArrayList<String>();
					
			socketHandler = new Handler();
			// This worker thread serializes the startup connect loop, MESSAGE sends, timeout
			// restarts and connectivity handling on one looper.
			HandlerThread worker = new HandlerThread("TELDANO");
			worker.start();
			workHandler = new Handler(worker.getLooper());

			bIsSocketClosed = true;
			retry = 0;
			bCheckConnection = true;
			// Up to 20 connect cycles back to back while the link stays closed, then
			// CheckConnection takes over retrying every 50 ms.
			workHandler.post(new Runnable() {
				public void run() {
					while (bIsSocketClosed==true && retry < 20 && bCheckConnection) {
						SocketStart();
						retry++;		
					}
					new CheckConnection().start();
				}
			});
	
			bIsRunning = true;
	
			// Registered with workHandler as its scheduler, so it runs on the worker and its
			// blocking SocketStart and SocketStop calls stay off the main thread.
			registerReceiver(connectivityReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(final Context context, final Intent intent) {

		            try {
		                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		                	
		                    NetworkInfo active = CM.getActiveNetworkInfo();
		                    NetworkInfo mobile = CM.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		                    // Counts as online only with an active network and a mobile network
		                    // entry; state 1 is Wi-Fi, 2 anything else.
		                    if (active!=null && mobile!=null) {
		                        if (active.getTypeName().equals("WIFI")) {
			                        state = 1;
		                        } else {
			                        state = 2;
		                        }
		                        // On a change of kind: reconnect if the link was up once and has
		                        // dropped, or restart it if it is open on the old kind; the first
		                        // broadcast, with state_1 still -1, never restarts.
		                        if (state != state_1) {
		                            if(SocketStarted==true && bIsSocketClosed==true) {
		                            	SocketStart();
		                            } else {
		                                if (SocketStarted==true && state_1!=-1) {
		                                	SocketStop();
		                                	SocketStart();
		        			            }
		                            }
			    					packetType = 3;
			    					netState = 1;
			    					socketHandler.post(new ShowSocket());
		                    	} else {
	                            	// Same kind as before: reconnect only when the reader has
	                            	// ended.
	                            	if (SocketStarted==true && bSocketThreadRun == false) {
	                            		SocketStart();
	    		    					packetType = 3;
	    		    					netState = 1;
	    		    					socketHandler.post(new ShowSocket());
	                            	}
		                    	}
	                            // Each ShowSocket freezes packetType when constructed, so every
	                            // post here broadcasts SocketConnected.
	                            if (packetType != 3) {
	    		    				packetType = 3;
	    		    				netState = 1;
	    			        		socketHandler.post(new ShowSocket());
	    			        	}
	                            packetType = 3;
			    				netState = 1;
			        			socketHandler.post(new ShowSocket());
		                    } else {
		                    	// No usable network: close an open link and report
		                    	// SocketDisconnected; CheckConnection keeps calling SocketStart
		                    	// meanwhile, since bIsSocketClosed is then true.
		                    	state = 0;
		                    	if (bIsSocketClosed==false)
		                        	SocketStop();
		                    	if (state != state_1) {
			    					packetType = 4;
			    					netState = 0;
			    					socketHandler.post(new ShowSocket());
		                    	}
		                        if (packetType != 4) {
		                        	packetType = 4;
		    		    			netState = 0;
		                        	socketHandler.post(new ShowSocket());		                        	
		                        }
		                        packetType = 4;
		    					netState = 0;
		            			socketHandler.post(new ShowSocket());
		                    }
		                    // Kept so the next broadcast and CheckConnection can tell whether the
		                    // network kind changed.
		                    state_1 = state;
		                }
		            } catch (Exception e) {
		            }
		        }
		    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, workHandler);
		} else {
			// Repeat start: the last known status is sent again as a broadcast.
			if (netState != 0) {
				packetType = 3;
				socketHandler.post(new ShowSocket());				
			} else {
				packetType = 4;
				socketHandler.post(new ShowSocket());								
			}
		}
		return START_REDELIVER_INTENT;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
