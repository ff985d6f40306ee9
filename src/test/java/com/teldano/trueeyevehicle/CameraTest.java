/*
 * Robolectric tests of the camera view and the video list on the app's screen. Each test opens the
 * screen and takes the CameraView from the camera frame. It then fires surfaceCreated on the
 * view's fake holder by hand, which starts the camera preview. Recorder and player behaviour is
 * steered through Robolectric's media shadows: a recorder shadow that can refuse to start, and
 * media info or exceptions registered per clip path. Clips are empty files named like the app's
 * clips, and pausing then resuming the screen makes onResume list them.
 */
package com.teldano.trueeyevehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * This is the folder the screen records into and lists in its video list.
	 */
	private final File clipDir = new File(Environment.getExternalStorageDirectory(), "TrueEye");
	private ActivityController<TrueEyeVehicle> controller;
	private TrueEyeVehicle screen;
	private CameraView cameraView;

	@Before
	public void openScreenAndCreateTheSurface() {
		controller = Robolectric.buildActivity(TrueEyeVehicle.class).setup();
		screen = controller.get();
		cameraView = (CameraView) ((FrameLayout) screen.findViewById(R.id.frameCamera)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(cameraView.getHolder());
	}

	@Test
	public void cameraPreviewsOnceTheSurfaceIsCreated() {
		assertTrue(shadowOf(cameraView.camera).isPreviewing());
	}

	@Test
	public void recordMakesOneMinuteClipsUntilRecordIsTappedAgain() throws Exception {
		Camera camera = cameraView.camera;
		screen.findViewById(R.id.btnRecord).performClick();
		MediaRecorder recorder = cameraView.recorder;
		ShadowMediaRecorder shadow = Shadow.extract(recorder);
		// The recorder must use the view's own camera, which keeps previewing after recording
		// stops.
		assertEquals(camera, shadow.getCamera());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		// Each clip is capped at 60000 ms. The cap's info event is what moves recording on to the
		// next clip.
		assertEquals(60000, shadow.getMaxDuration());
		String first = shadow.getOutputPath();
		// A clip name is 14 digits plus .mp4, inside the clip folder.
		assertTrue(first, first.matches(clipDir + "/\\d{14}\\.mp4"));

		Thread.sleep(1000); // clip names carry the second they start in
		// Firing the max-duration event by hand does what a full minute of recording would: a new
		// file under a new name, while recording goes on.
		shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertNotEquals(first, shadow.getOutputPath());

		screen.findViewById(R.id.btnRecord).performClick();
		// Stopping drops the recorder and the flag but leaves the preview running.
		assertNull(cameraView.recorder);
		assertFalse(cameraView.bIsRec);
		assertTrue(shadowOf(camera).isPreviewing());
	}

	/** A recorder that the device won't start again, as when another app has taken the camera meanwhile. */
	@Implements(MediaRecorder.class)
	public static class RefusingRecorder extends ShadowMediaRecorder {
		/**
		 * The flag is static because Robolectric creates the shadow and the test never holds that
		 * instance. It is set back right after use, so later starts go through.
		 */
		static boolean refuse;

		@Implementation
		protected void start() {
			if (refuse)
				throw new IllegalStateException();
			super.start();
		}
	}

	@Test
	@Config(shadows = RefusingRecorder.class)
	public void aNextClipThatWontStartEndsTheRecording() {
		screen.findViewById(R.id.btnRecord).performClick();
		MediaRecorder recorder = cameraView.recorder;
		// Only the restart after the first clip is refused, so the first start still works.
		RefusingRecorder.refuse = true;
		Shadow.<ShadowMediaRecorder>extract(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		RefusingRecorder.refuse = false;
		assertFalse(cameraView.bIsRec);
		// The recorder that failed to restart is released rather than left open.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadow.<ShadowMediaRecorder>extract(recorder).getState());
	}

	@Test
	public void pictureTakesAPicture() {
		screen.findViewById(R.id.btnPicture).performClick();
		// Passes when the first log line under the app's tag reports a JPEG of zero bytes from the
		// picture callback.
		assertEquals("JPEG: 0 bytes", ShadowLog.getLogsForTag("TELDANO").get(0).msg);
	}

	@Test
	public void tappingAClipPlaysItInANewMovieView() throws Exception {
		String[] clips = {clipDir + "/20261212100000.mp4", clipDir + "/20261212100100.mp4"};
		clipDir.mkdirs();
		MovieView previous = null;
		for (int i = 0; i < 2; i++) {
			new File(clips[i]).createNewFile();
			// A 60000 ms duration lets the player prepare what is otherwise an empty file.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clips[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		controller.pause().resume();
		ListView list = (ListView) screen.findViewById(R.id.listVideo);
		for (int i = 0; i < 2; i++) {
			// Taps row i. onItemClick reads the file name from the adapter, so passing a null view
			// is enough.
			list.performItemClick(null, i, i);
			FrameLayout frame = (FrameLayout) screen.findViewById(R.id.frameMovie);
			assertEquals(1, frame.getChildCount());
			MovieView movie = (MovieView) frame.getChildAt(0);
			// Each tap must add a new MovieView rather than reuse the previous one.
			assertNotSame(previous, movie);
			assertTrue(movie.player.isPlaying());
			assertEquals(DataSource.toDataSource(clips[i]), shadowOf(movie.player).getDataSource());
			previous = movie;
		}
		// the app goes to the background and comes back: the surface goes and comes again
		for (SurfaceHolder.Callback callback : shadowOf(previous).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(previous.getHolder());
			callback.surfaceCreated(previous.getHolder());
		}
		// The surface coming back must not stop the clip or swap it for another.
		assertTrue(previous.player.isPlaying());
		assertEquals(DataSource.toDataSource(clips[1]), shadowOf(previous.player).getDataSource());
	}

	@Test
	public void aClipThatCannotBeReadSaysSoAndLeavesNoPlayer() throws Exception {
		String clip = clipDir + "/20261212100000.mp4";
		clipDir.mkdirs();
		new File(clip).createNewFile();
		// setDataSource on this path throws, which makes startPlay return false.
		ShadowMediaPlayer.addException(DataSource.toDataSource(clip), new IOException("unreadable"));
		controller.pause().resume();
		((ListView) screen.findViewById(R.id.listVideo)).performItemClick(null, 0, 0);
		// No player view is left in the frame.
		assertEquals(0, ((FrameLayout) screen.findViewById(R.id.frameMovie)).getChildCount());
		assertEquals("Cannot play this video", ((TextView) screen.findViewById(R.id.textStatus)).getText().toString());
	}

	@Test
	public void deleteDialogYesRemovesTheClipAndItsRow() throws Exception {
		File clip = new File(clipDir, "20261212100000.mp4");
		clipDir.mkdirs();
		clip.createNewFile();
		controller.pause().resume();
		ListView list = (ListView) screen.findViewById(R.id.listVideo);
		// Builds the row view for position 0 and taps its button, which opens the delete dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnVSave).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
		// Lets work the dialog posted to the main thread run before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(clip.exists());
		// The row goes along with the file.
		assertEquals(0, list.getAdapter().getCount());
	}
}
