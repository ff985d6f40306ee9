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
		
	public MovieView(Context context) {
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		player = new MediaPlayer();
	}
	
	/**
	 * setDataSource may only be called once on a player; every failure here is swallowed, leaving
	 * playback silently unstarted.
	 */
	public void startPlay(String path) {
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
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
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		player.stop();
		player.release();
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return super.onTouchEvent(event);
	}
}
