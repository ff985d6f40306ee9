/*
 * When the token is refreshed, reads a token cached in TrueEyeVehicle/Push/TrueEyeVehicle.tok on
 * external storage, and asks Firebase for the current token only if nothing was read; a cached
 * token is only logged.
 */
package com.teldano.trueeyevehicle;

import android.os.Environment;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		String ext_storage_path = Environment.getExternalStorageDirectory().getAbsolutePath();

		File f = new File(ext_storage_path + "/TrueEyeVehicle/Push", "TrueEyeVehicle.tok"); 
		try {
			// Creates the file so the read below can find it; a missing Push folder or any other
			// I/O error is ignored and leaves tok empty.
			f.createNewFile();
		} catch (IOException e) {
		}
		
		String tok = "";
		FileInputStream fis;
		try {
			fis = new FileInputStream(ext_storage_path + "/TrueEyeVehicle/Push/TrueEyeVehicle.tok");
			byte[] ba = new byte[fis.available()];
			if(fis.available() > 0) {
				while(fis.read(ba) != -1) 
					;
			}
			fis.close();
			tok = new String(ba);
		} catch (IOException e) {
		}
		
		if (tok.isEmpty())  { // no saved token
			FirebaseInstanceId.getInstance().getToken();
		} else { // token already saved
			Log.d("TELDANO_FCM", "tokenSaved:" + tok);
		}
	}
}
