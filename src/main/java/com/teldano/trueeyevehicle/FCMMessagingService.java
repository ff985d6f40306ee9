/*
 * Turns incoming Firebase Cloud Messaging data messages into a log entry and, if enabled, a system
 * notification. onMessageReceived stores the "title" payload in the static c2dm_msg and calls
 * GetC2DM. GetC2DM loads the locale's string array into messageSpin, has ParseMsg map the status
 * string to localized text in the static push_msg, prepends that text with a timestamp to a log
 * file on external storage, and reloads the sond and push settings. ParseMsg reads and writes only
 * static fields, so messageSpin must be loaded before it runs and push_msg read after it.
 * sendNotification then posts push_msg as the title and the "message" payload as the body.
 */
package com.teldano.trueeyevehicle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * sond and push are instance fields, reset to "1" for each service instance. messageSpin,
 * c2dm_msg, push_msg and the parsed status fields are static, so they carry over between messages
 * and instances.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Public no-argument constructor, which the platform needs in order to create the service.
     */
    public FCMMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Stored in a static field instead of being passed along, because GetC2DM reads
            // c2dm_msg directly. A missing "title" key leaves null here; ParseMsg catches the
            // resulting NullPointerException itself.
            c2dm_msg = message.getData().get("title");

            Map<String, String> data = message.getData();
            // The "message" value is used only as notification text. It is not parsed and not
            // written to the log.
            String body = data.get("message");

            // Must run before the check below, because it sets push_msg and may replace push with
            // the value from setup3.hss.
            GetC2DM(this);

            // matches treats "1" as a regular expression over the whole string, so only exactly
            // "1" passes. "0", "1 " or any other value suppresses the notification.
            if(push.matches("1")) {
                // The title is the parsed, localized text, not the raw status string from the
                // payload.
                sendNotification(push_msg, body);
            }

        }catch(NullPointerException e) { }
    }

    /**
     * Defaults used until setup3.hss supplies values. GetC2DM overwrites both on every message
     * whose settings file is non-empty.
     */
    String sond = "1";
    String push = "1";

    /**
     * Builds and posts one notification whose tap opens the TrueEyeVehicle activity. The
     * notification plays the default notification sound and is removed when tapped.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, TrueEyeVehicle.class);
        // With CLEAR_TOP, if the activity is already in the task, the activities above it are
        // finished and the existing one is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each new notification replaces the one posted before it. Only the
        // latest message stays visible.
        notificationManager.notify(0 , notificationBuilder.build());
    }

    /**
     * Builds, but does not show, an alert dialog with the given text and an OK button. The
     * listener is empty, so OK only dismisses the dialog, which AlertDialog buttons do by default.
     * The caller must call show().
     */
    protected Dialog CreateDialog(String msg){
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon)
                .setTitle("Push Notification")
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
        dialog = builder.create();
        return dialog;
    }
    /**
     * Rebuilt on every GetC2DM call. ParseMsg reads fixed positions from 6 up to 70, so an array
     * with fewer than 71 entries makes those branches throw IndexOutOfBoundsException, which
     * ParseMsg catches.
     */
    static ArrayList<String> messageSpin;
    /**
     * Raw status string of the latest message, written by onMessageReceived and read by GetC2DM.
     */
    private static String c2dm_msg = "";
    /**
     * Reads c2dm_msg and sets push_msg, the log file and the sond and push fields. It takes no
     * message argument, so callers must set c2dm_msg first.
     */
    private void GetC2DM(Context context){
        // CRLF separates log entries. The writer below appends the same sequence, so each write
        // and read round-trips.
        String st = "\r\n";
        String ss="";
        // Only the language code "ko" selects the Korean array; every other language gets the
        // English one. Both arrays are read by the same indexes in ParseMsg, so they must keep the
        // same order.
        if(context.getResources().getConfiguration().locale.getLanguage().matches("ko")){
            messageSpin = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.m2m_message_kor)));
        }
        else{
            messageSpin = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.m2m_message_eng)));
        }
        // Offset 0 parses from the start of the string. The result lands only in push_msg and the
        // static status fields.
        ParseMsg(c2dm_msg, 0);
        // The log lives under the external storage root. mkdirs does nothing when the folder
        // already exists, and its result is ignored.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String pushPath = sdcardPath + "/TrueEyeVehicle/Push";
        File folder = new File(pushPath);
        folder.mkdirs();
        ArrayList<String> arPush = new ArrayList<String>();
        String[] strT;
        File file1 = new File(sdcardPath+"/TrueEyeVehicle/Push", "TrueEyeVehicle.psh");
        // Creates an empty file on first use so the read below has something to open. An existing
        // file is left untouched.
        try {file1.createNewFile();} catch (IOException e2) {}
        try{
            FileInputStream fis = new FileInputStream(sdcardPath+"/TrueEyeVehicle/Push/TrueEyeVehicle.psh");
            // For a local file, available() gives the remaining length, so the buffer is sized to
            // hold the whole file.
            byte[] data1 = new byte[fis.available()];
            if(fis.available()>0){
                while(fis.read(data1)!=-1){;}
            }
            fis.close();
            ss = new String(data1);
            // String.split drops trailing empty strings, so the final CRLF of the last entry does
            // not add an empty element.
            strT = ss.split(st);
            for(int i=0; i<strT.length; i++){
                arPush.add(strT[i]);
            }
        }catch (IOException e) { }
        long now  = System.currentTimeMillis();
        Date date = new Date(now);
        // The timestamp is formatted with the pattern yyyy.MM.dd. HH:mm:ss under the Korean locale
        // and appended after "  @" to each entry.
        SimpleDateFormat CurTime = new SimpleDateFormat ("yyyy.MM.dd. HH:mm:ss", Locale.KOREA);
        String strTime = CurTime.format(date);
        // Push log keeps the newest message first, at most 20 entries
        try{
            // Index 0 puts the new entry first.
            arPush.add(0, push_msg + "  @" + strTime);
            // This removes one element only. With 20 stored entries plus the new one, the list
            // holds 21, and index 20, the oldest, is dropped back to 20. A file holding more lines
            // keeps the excess.
            if(arPush.size()>20) arPush.remove(20);
            // Opened without append, so the file is truncated and rewritten from the whole list.
            FileOutputStream fos = new FileOutputStream(sdcardPath+"/TrueEyeVehicle/Push/TrueEyeVehicle.psh");
            for(int i=0; i<arPush.size(); i++){
                fos.write((arPush.get(i).toString() + "\r\n").getBytes());
            }
            fos.close();
        }catch(IndexOutOfBoundsException | IOException  e){}
        try {
            // setup3.hss holds "sond,push" separated by a comma. A missing, empty or unreadable
            // file leaves the defaults of "1".
            FileInputStream fis = context.openFileInput("setup3.hss");
            // Reads the internal file setup3.hss from the app's private storage, not from the
            // external log folder.
            byte[] data1 = new byte[fis.available()];
            while (fis.read(data1) > 0) {
            }
            fis.close();
            ss = new String(data1);
        } catch (Exception e) {
            ss = "";
        }
        if(!ss.isEmpty()){
            // For example, the content "1,0" sets sond to "1" and push to "0", which makes
            // onMessageReceived skip the notification.
            String[] strTmp = ss.split(",");
            sond = strTmp[0];
            push = strTmp[1];
        }
    }
    /**
     * Latest localized text. It is written by ParseMsg, then logged by GetC2DM and shown by
     * sendNotification.
     */
    private static String push_msg = "";
    /**
     * ModType and packetCnt are set only by the "Phone Connected" branch, and overSpeed only by
     * "Over speed". Each keeps its old value when a later message does not set it.
     */
    private static String ModType;
    private static int packetCnt;
    private static int overSpeed;
    /**
     * D1V and D12V scale the raw voltage field: volts = 12 - (D12V - raw) / D1V. A raw value of
     * 205 gives 12.0, and each step of 17 is one volt, so 188 gives 11.0 and 222 gives 13.0.
     */
    public final static int D1V = 17;
    public final static int D12V = 205;
    public final static int NOTIFY_C2DM = 0x1008;
    /**
     * Added to the size field of video event messages. A reported 1000 is stored as totalSize
     * 1134.
     */
    public final static int VIDEO_HEADER_SIZE = 134;
    /**
     * The status fields are filled from the comma-separated numbers after each label. They are
     * shared statics that each branch overwrites.
     */
    private static int vehicleStatus;
    private static int Rssi;
    private static int Voltage;
    /**
     * timeStamp and totalSize are set only by the event branches with five or six fields.
     * errorStatus is set only by "Response timeout" and "Failed to send video".
     */
    private static int timeStamp;
    private static int totalSize;
    private static int errorStatus;
    /**
     * This maps a device status string to a localized text in push_msg and stores the numeric
     * fields that follow the label. Branches are tried in order, so each longer label is tested
     * before a label that begins it ("... by timeout" before its short form, the "set to 0" case
     * before the general auto start period case).
     */
    public static void ParseMsg(String msg, int offset){
        // Every label is compared starting at sp. Most branches start their fields at sp plus the
        // label length plus 2, skipping two characters after the label.
        int sp = offset;

        String[] strMode;
        // Any failure ends parsing silently in the catch at the end: a null msg, a missing field,
        // a non-numeric field, or an index past messageSpin. Fields assigned before the failure
        // keep their new values. push_msg, assigned last in each branch, keeps its value from the
        // previous call.
        try{
            // The label is 36 characters, so the fields start at sp+38.
            if(msg.regionMatches(sp, "Starting engine for charging battery", 0, 36)){
                strMode = msg.substring(sp+38).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                // Floating-point division keeps the fraction. If the fields after the label are
                // "3,20,188", volts is 12 - 17/17 = 11.0 and push_msg becomes entry 54 followed by
                // ":11.0V".
                float volts = 12 - (float) (D12V - Voltage) / D1V;
                push_msg = messageSpin.get(54).toString()+":"+String.format("%.1f", volts)+"V";
            }else if(msg.regionMatches(sp, "Starting engine", 0, 15)){
                strMode = msg.substring(sp+17).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(8).toString();
            }else if(msg.regionMatches(sp, "Engine started", 0, 14)){
                strMode = msg.substring(sp+16).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(9).toString();
            }else if(msg.regionMatches(sp, "Engine stopped by timeout", 0, 25)){
                strMode = msg.substring(sp+27).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(11).toString();
            }else if(msg.regionMatches(sp, "Engine stopped", 0, 14)){
                strMode = msg.substring(sp+16).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(10).toString();
            }else if(msg.regionMatches(sp, "Engine is running", 0, 17)){
                strMode = msg.substring(sp+19).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(12).toString();
            }else if(msg.regionMatches(sp, "Cannot start engine", 0, 19)){
                strMode = msg.substring(sp+21).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(13).toString();
            }else if(msg.regionMatches(sp, "Park the car first", 0, 18)){
                strMode = msg.substring(sp+20).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(14).toString();
            }else if(msg.regionMatches(sp, "Engine is not running", 0, 21)){
                strMode = msg.substring(sp+23).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(15).toString();
            }else if(msg.regionMatches(sp, "Door opened", 0, 11)){
                strMode = msg.substring(sp+13).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(16).toString();
            }else if(msg.regionMatches(sp, "Door closed by timeout", 0, 22)){
                strMode = msg.substring(sp+24).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(18).toString();
            }else if(msg.regionMatches(sp, "Door closed", 0, 11)){
                strMode = msg.substring(sp+13).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(17).toString();
            }else if(msg.regionMatches(sp, "Window opened", 0, 13)){
                strMode = msg.substring(sp+15).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(19).toString();
            }else if(msg.regionMatches(sp, "Window closed by timeout", 0, 24)){
                strMode = msg.substring(sp+26).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(21).toString();
            }else if(msg.regionMatches(sp, "Window closed", 0, 13)){
                strMode = msg.substring(sp+15).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(20).toString();
            }else if(msg.regionMatches(sp, "Light ON", 0, 8)){
                strMode = msg.substring(sp+10).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(22).toString();
            }else if(msg.regionMatches(sp, "Light OFF by timeout", 0, 20)){
                strMode = msg.substring(sp+22).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(24).toString();
            }else if(msg.regionMatches(sp, "Light OFF", 0, 9)){
                strMode = msg.substring(sp+11).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(23).toString();
            }else if(msg.regionMatches(sp, "Alarm ON", 0, 8)){
                strMode = msg.substring(sp+10).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(25).toString();
            }else if(msg.regionMatches(sp, "Alarm OFF by timeout", 0, 20)){
                strMode = msg.substring(sp+22).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(27).toString();
            }else if(msg.regionMatches(sp, "Alarm OFF", 0, 9)){
                strMode = msg.substring(sp+11).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(26).toString();
            }else if(msg.regionMatches(sp, "Trunk opened", 0, 12)){
                strMode = msg.substring(sp+14).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(28).toString();
            }else if(msg.regionMatches(sp, "Battery voltage too low", 0, 23)){
                strMode = msg.substring(sp+25).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                // Same conversion as the charging case. A raw 171 gives 12 - 34/17 = 10.0, shown
                // as ":10.0V" after entry 29.
                float volts = 12 - (float) (D12V - Voltage) / D1V;
                push_msg = messageSpin.get(29).toString()+":"+String.format("%.1f", volts)+"V";
            }else if(msg.regionMatches(sp, "Shock detected", 0, 14)){
                strMode = msg.substring(sp+16).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(30).toString();
            }else if(msg.regionMatches(sp, "Vehicle status", 0, 14)){
                strMode = msg.substring(sp+16).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(31).toString();
            }else if(msg.regionMatches(sp, "Remote event triggered", 0, 22)){
                // Video events carry five fields: time stamp, size, status, Rssi and voltage. The
                // header size is added to the second field.
                strMode = msg.substring(sp+24).split(",");
                timeStamp = Integer.parseInt(strMode[0]);
                totalSize = Integer.parseInt(strMode[1]) + VIDEO_HEADER_SIZE;
                vehicleStatus = Integer.parseInt(strMode[2]);
                Rssi = Integer.parseInt(strMode[3]);
                Voltage = Integer.parseInt(strMode[4]);
                push_msg = messageSpin.get(32).toString();
            }else if(msg.regionMatches(sp, "Terror", 0, 6)){
                strMode = msg.substring(sp+8).split(",");
                timeStamp = Integer.parseInt(strMode[0]);
                totalSize = Integer.parseInt(strMode[1]) + VIDEO_HEADER_SIZE;
                vehicleStatus = Integer.parseInt(strMode[2]);
                Rssi = Integer.parseInt(strMode[3]);
                Voltage = Integer.parseInt(strMode[4]);
                push_msg = messageSpin.get(33).toString();
            }else if(msg.regionMatches(sp, "Accident", 0, 8)){
                strMode = msg.substring(sp+10).split(",");
                timeStamp = Integer.parseInt(strMode[0]);
                totalSize = Integer.parseInt(strMode[1]) + VIDEO_HEADER_SIZE;
                vehicleStatus = Integer.parseInt(strMode[2]);
                Rssi = Integer.parseInt(strMode[3]);
                Voltage = Integer.parseInt(strMode[4]);
                push_msg = messageSpin.get(34).toString();
            }else if(msg.regionMatches(sp, "User event", 0, 10)){
                strMode = msg.substring(sp+12).split(",");
                timeStamp = Integer.parseInt(strMode[0]);
                totalSize = Integer.parseInt(strMode[1]) + VIDEO_HEADER_SIZE;
                vehicleStatus = Integer.parseInt(strMode[2]);
                Rssi = Integer.parseInt(strMode[3]);
                Voltage = Integer.parseInt(strMode[4]);
                push_msg = messageSpin.get(35).toString();
            }else if(msg.regionMatches(sp, "Over speed", 0, 10)){
                // This one adds the speed as a sixth field in front, so every later index moves up
                // by one.
                strMode = msg.substring(sp+12).split(",");
                overSpeed = Integer.parseInt(strMode[0]);
                timeStamp = Integer.parseInt(strMode[1]);
                totalSize = Integer.parseInt(strMode[2]) + VIDEO_HEADER_SIZE;
                vehicleStatus = Integer.parseInt(strMode[3]);
                Rssi = Integer.parseInt(strMode[4]);
                Voltage = Integer.parseInt(strMode[5]);
                push_msg = messageSpin.get(36).toString();
            }else if(msg.regionMatches(sp, "Power off by user", 0, 17)){
                strMode = msg.substring(sp+19).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(37).toString();
            }else if(msg.regionMatches(sp, "Power failed", 0, 12)){
                strMode = msg.substring(sp+14).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(38).toString();
            }else if(msg.regionMatches(0, "Response timeout", 0, 16)){
                // This message puts an error status before the three shared fields. It reuses
                // messageSpin entry 6 rather than one from the main run of indexes.
                strMode = msg.substring(sp+18).split(",");
                errorStatus = Integer.parseInt(strMode[0]);
                vehicleStatus = Integer.parseInt(strMode[1]);
                Rssi = Integer.parseInt(strMode[2]);
                Voltage = Integer.parseInt(strMode[3]);
                push_msg = messageSpin.get(6).toString();
            }else if(msg.regionMatches(sp, "Tracking period set to", 0, 22)){
                // Here the value sits inside the label, so parsing splits on ':' instead of using
                // a fixed offset. The text after the first colon, minus its first character, is
                // split on commas.
                String[] strOdo = msg.substring(sp).split(":");
                strMode = strOdo[1].substring(1).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(39).toString();
            }else if(msg.regionMatches(sp, "Tracking off", 0, 12)){
                strMode = msg.substring(sp+14).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(40).toString();
            }else if(msg.regionMatches(sp, "Engine auto start period set to 0", 0, 33)){
                String[] strOdo = msg.substring(sp).split(":");
                strMode = strOdo[1].substring(1).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(41).toString();
            }else if(msg.regionMatches(sp, "Engine auto start period set to", 0, 31)){
                String[] strOdo = msg.substring(sp).split(":");
                strMode = strOdo[1].substring(1).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(42).toString();
            }else if(msg.regionMatches(sp, "Video sent to server", 0, 20)){
                strMode = msg.substring(sp+22).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(43).toString();
            }else if(msg.regionMatches(sp, "Failed to send video", 0, 20)){
                strMode = msg.substring(sp+22).split(",");
                // Like "Response timeout", the error status comes first, ahead of status, Rssi and
                // voltage.
                errorStatus = Integer.parseInt(strMode[0]);
                vehicleStatus = Integer.parseInt(strMode[1]);
                Rssi = Integer.parseInt(strMode[2]);
                Voltage = Integer.parseInt(strMode[3]);
                push_msg = messageSpin.get(44).toString();
            }else if(msg.regionMatches(sp, "Sending real time video", 0, 23)){
                strMode = msg.substring(sp+25).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(45).toString();
            }else if(msg.regionMatches(sp, "Stop real time video", 0, 20)){
                strMode = msg.substring(sp+22).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(46).toString();
            }else if(msg.regionMatches(sp, "Received signal strength too low", 0, 32)){
                strMode = msg.substring(sp+34).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(47).toString();
            }else if(msg.regionMatches(sp+2, "GPHAN", 0, 5)){
                push_msg = msg;
            }else if(msg.regionMatches(sp, "GPS sensor not installed", 0, 24)){
                strMode = msg.substring(sp+26).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(70).toString();
            }else if(msg.regionMatches(sp, "Phone Connected", 0, 15)){
                strMode = msg.substring(sp+17).split(",");
                // The first field stays a string; only the remaining four are parsed as integers.
                ModType = strMode[0];
                packetCnt = Integer.parseInt(strMode[1]);
                vehicleStatus = Integer.parseInt(strMode[2]);
                Rssi = Integer.parseInt(strMode[3]);
                Voltage = Integer.parseInt(strMode[4]);
                push_msg = messageSpin.get(49).toString();
            }else if(msg.regionMatches(sp, "Tracking Server Connected", 0, 25)){
                strMode = msg.substring(sp+27).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(50).toString();
            }else if(msg.regionMatches(sp, "Setting completed", 0, 17)){
                strMode = msg.substring(sp+19).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(51).toString();
            }else if(msg.regionMatches(sp, "After heating turned on", 0, 23)){
                strMode = msg.substring(sp+25).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(52).toString();
            }else if(msg.regionMatches(sp, "After heating turned off", 0, 24)){
                strMode = msg.substring(sp+26).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(53).toString();
            }else if(msg.regionMatches(sp, "Command cannot proceed while engine is running", 0, 46)){
                strMode = msg.substring(sp+48).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(55).toString();
            }else if(msg.regionMatches(sp, "Command cannot proceed while door is opened", 0, 43)){
                strMode = msg.substring(sp+45).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(56).toString();
            }else if(msg.regionMatches(sp, "Please go to the car!!!", 0, 23)){
                strMode = msg.substring(sp+25).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = messageSpin.get(57).toString();
            }else if(msg.regionMatches(sp, "RERR", 0, 4)){
                // The fields are parsed into the status fields, but the raw message is shown
                // unchanged instead of a localized entry.
                strMode = msg.substring(sp+6).split(",");
                vehicleStatus = Integer.parseInt(strMode[0]);
                Rssi = Integer.parseInt(strMode[1]);
                Voltage = Integer.parseInt(strMode[2]);
                push_msg = msg;
            }else if(msg.regionMatches(sp, "OBDII=", 0, 6)){
                // Nothing is skipped after "OBDII=". For "OBDII=abc;1,2,3", push_msg becomes
                // "abc", and the part after ';' sets vehicleStatus 1, Rssi 2 and Voltage 3.
                strMode = msg.substring(sp+6).split(";");
                String[] strObd = strMode[1].split(",");
                vehicleStatus = Integer.parseInt(strObd[0]);
                Rssi = Integer.parseInt(strObd[1]);
                Voltage = Integer.parseInt(strObd[2]);
                push_msg = strMode[0];
            }
            else{
                // An unrecognized message is logged and shown as received, and the status fields
                // keep their earlier values.
                push_msg = msg;
            }
        }catch(NullPointerException | NumberFormatException | IndexOutOfBoundsException e){}
    }
}
