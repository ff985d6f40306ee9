/*
 * Shows a live camera preview on its surface and records it to MPEG-4 clips of at most one minute.
 * surfaceCreated opens the camera and starts the preview; startRecording hands the unlocked camera
 * to a new MediaRecorder that writes to a timestamped path from getFileName; when a clip reaches
 * its length cap, onInfo reconfigures the same recorder on a new path; stopRecording ends the
 * clip, relocks the camera and resumes the preview. The camera, the recorder and the bIsCamOn and
 * bIsRec flags are public state shared by these steps.
 */
package com.teldano.trueeyevehicle;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
	/**
	 * Null until surfaceCreated opens it, and null again after stopCamera or a failed preview, so
	 * takePicture and the recording methods must only be called while bIsCamOn is true.
	 */
	public Camera camera;
	public SurfaceHolder holder;
	public MediaRecorder recorder;
	public boolean bIsCamOn = false;
	public boolean bIsRec = false;
		
	Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			
		}
	};
	
	Camera.PictureCallback raw = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		
		}
	};
	
	Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i("TELDANO", String.format("JPEG: %d bytes", data.length));
			// taking a picture stops the preview
			camera.startPreview();
		}
	};
	
	@SuppressWarnings("deprecation")
	public CameraView(Context context) {
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Setting MediaRecorder()
		recorder = new MediaRecorder();
		// MediaRecorder needs its sources set before the output format, and the format set before
		// the encoders, size and frame rate; startRecording and onInfo repeat this same order.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoFrameRate(15);
		recorder.setVideoSize(640, 480);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 60000 ms caps each clip at one minute, and reaching the cap calls onInfo, which chains
		// the next clip.
		recorder.setMaxDuration(60000);
		recorder.setOnInfoListener(this);
	}
	
	public void stopCamera() {
		camera.stopPreview();
		camera.release();
		camera = null;
		bIsCamOn = false;
	}
	
	public void takePicture() {
		camera.takePicture(shutter, raw, jpeg);
	}
	
	/**
	 * Builds a fresh recorder for each clip, releasing the one before it. The camera must be
	 * unlocked before setCamera so the recorder can take it over.
	 */
	public void startRecording() {
		String path = getFileName();
		
		if (recorder != null)
			recorder.release();
		recorder = new MediaRecorder();
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoFrameRate(15);
		recorder.setVideoSize(640, 480);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setMaxDuration(60000);
		recorder.setOnInfoListener(this);
		recorder.setPreviewDisplay(holder.getSurface());
		recorder.setOutputFile(path);
		// A failure releases the recorder, gives the camera back and leaves bIsRec false.
		try {
			recorder.prepare();
			recorder.start();
			bIsRec = true;
		} catch (IllegalStateException | IOException e) {
			Log.i("TELDANO", "Exception @prepare");
			recorder.release();
			recorder = null;
			bIsRec = false;
			camera.lock();
		}
	}
	
	public void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		bIsRec = false;
		
		// The camera is taken back from the released recorder before the preview is attached, so
		// the app can drive it again; if the preview cannot be attached, the camera is freed and
		// bIsCamOn is cleared so the next surfaceCreated reopens it.
		camera.lock();
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {	
			camera.release();
			camera = null;
			bIsCamOn = false;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// bIsCamOn stops a recreated surface from opening a camera that is already held.
		if (!bIsCamOn) {
			try {
				camera = Camera.open();
				Camera.Parameters parameters = camera.getParameters();
				parameters.setRotation(0);
				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				bIsCamOn = true;
			} catch (IOException e) {
				camera.release();
				camera = null;
				bIsCamOn = false;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
		// The new surface is passed on only during recording, and only to the recorder; the camera
		// preview is not rebound here.
		if (bIsRec) 
			recorder.setPreviewDisplay(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press only logs; no recording is started from here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("TELDANO", "start rec...");
		}

		return super.onTouchEvent(event);
	}
	
	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra) {
		// The recorder passed in is reused: after stop it returns to its initial state and has to
		// be configured again in full. The camera is still unlocked from startRecording, so clips
		// of about 60 seconds follow one another without relocking.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Log.i("TELDANO", "rec stopped...");
			
			// 지금 녹화를 중지한다..
			recorder.stop();
		
			// 새롭게 녹화 시작한다..
			String path = getFileName();

			recorder.setCamera(camera);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoFrameRate(15);
			recorder.setVideoSize(640, 480);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setMaxDuration(60000);
			recorder.setOnInfoListener(this);
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.setOutputFile(path);
			try {
				recorder.prepare();
				recorder.start();
				bIsRec = true;
			} catch (IllegalStateException | IOException e) {	
				Log.i("TELDANO", "Exception @prepare");
				recorder.release();
				bIsRec = false;
				camera.lock();
			}
		}
	}
	
	/**
	 * Names the clip by local time to the second, as 14 digits plus .mp4, so back-to-back
	 * one-minute clips get names about a minute apart. mkdir creates only the TrueEye level, and
	 * its result is ignored, so a folder that already exists is fine.
	 */
	public String getFileName() {
		String ext_storage_path  = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File m_storagedir = new File(ext_storage_path +  "/TrueEye");
		m_storagedir.mkdir();
	
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		String formatData = sdfNow.format(date);
		
		String path = ext_storage_path + "/TrueEye/" + formatData + ".mp4";
		Log.i("TELDANO", "rec file: " + path);
		return path;
	}

	public void onPictureTaken(byte[] data, Camera camera) {
	}
}
