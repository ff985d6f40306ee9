package com.teldano.trueeyevehicle;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface view that plays one video file through the player held in the player field.
 */
public class MovieView extends SurfaceView implements SurfaceHolder.Callback {
	public MediaPlayer player;
	public SurfaceHolder holder;
	public boolean bIsPlaying = false;
	private String path;
		
	public MovieView(Context context) {
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		player = new MediaPlayer();
	}
	
	/**
	 * setDataSource may only be called once on a player; false tells the caller that playback did
	 * not start.
	 */
	public boolean startPlay(String path) {
		this.path = path;
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
			return true;
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * After release the player cannot be reused, and surfaceDestroyed also stops and releases it,
	 * so only one of the two should run.
	 */
	public void stopPlay() {
		player.stop();
		player.release();
	}
		
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// the player went with the last surface: play the file again on a new one
		if (player == null) {
			player = new MediaPlayer();
			startPlay(path);
		}
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		player.stop();
		player.release();
		player = null;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
