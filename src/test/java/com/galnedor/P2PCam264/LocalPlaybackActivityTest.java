/*
 * Plays a short MP4 made with jcodec through LocalPlaybackActivity and checks progress, pause,
 * stop, speed, seeking, sound and a path that cannot be opened. The tests run in real time. The
 * player writes frames and progress from its own thread while the test sleeps, then the main
 * looper is idled to run the UI updates it posted, so each timing leaves a few hundred
 * milliseconds of slack.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.capturecam.R;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackActivityTest {
	private static final int SECONDS = 4;
	private ActivityController<LocalPlaybackActivity> controller;

	@After
	public void tearDown() {
		// Every test must assign controller through open, or this teardown has nothing to destroy.
		controller.destroy();
	}

	/** A small H.264 MP4 of SECONDS seconds at 10 frames a second. */
	private static File makeVideo() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
		// 40 frames at 10 per second make the 4-second clip that bar.getMax() is checked against.
		for (int i = 0; i < SECONDS * 10; i++) {
			Picture picture = Picture.create(64, 48, ColorSpace.RGB);
			// Each frame gets one fill value, from -100 for the first to 95 for the last. All of
			// these fit a byte, so successive frames differ.
			Arrays.fill(picture.getPlaneData(0), (byte) (i * 5 - 100));
			encoder.encodeNativeFrame(picture);
		}
		encoder.finish();
		return file;
	}

	private LocalPlaybackActivity open(String path) {
		controller = Robolectric.buildActivity(LocalPlaybackActivity.class,
				new Intent().putExtra("file_path", path)).setup();
		return controller.get();
	}

	private static void play(long millis) throws InterruptedException {
		// The real sleep lets the playback thread run; idling then drains what it posted to the
		// main thread.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(LocalPlaybackActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int imageRes(LocalPlaybackActivity activity, int id) {
		// Robolectric records which drawable resource made the image, and that is how the icons
		// are compared.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(LocalPlaybackActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsFileToTheEnd() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.local_playback_progressbar);
		// At 1.6 s the bar's max is the clip's 4 seconds, and at least one whole second shows as
		// 00:0N.
		play(1600);
		assertEquals(SECONDS, bar.getMax());
		assertTrue(bar.getProgress() >= 1);
		assertEquals(String.format("00:%02d", bar.getProgress()), text(activity, R.id.local_playback_progress_text));
		assertEquals(64, activity.mSingleMonitor.mFrame.getWidth());
		// At 4.6 s the clip has ended, and both progress and text are back at zero.
		play(3000);
		assertEquals(0, bar.getProgress());
		assertEquals("00:00", text(activity, R.id.local_playback_progress_text));
	}

	@Test
	public void playPausesAndResumes() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		play(300);
		// A press while playing pauses, and the button then shows the play icon.
		click(activity, R.id.local_playback_controlbar_play);
		assertEquals(R.drawable.play, imageRes(activity, R.id.local_playback_controlbar_play));
		play(200);
		Object frame = activity.mSingleMonitor.mFrame;
		play(400);
		// While paused, no new bitmap replaces the one captured.
		assertSame(frame, activity.mSingleMonitor.mFrame);
		click(activity, R.id.local_playback_controlbar_play);
		assertEquals(R.drawable.pause, imageRes(activity, R.id.local_playback_controlbar_play));
		play(400);
		assertNotEquals(frame, activity.mSingleMonitor.mFrame);
	}

	@Test
	public void stopStopsAndPlayStartsOver() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		play(1500);
		click(activity, R.id.local_playback_controlbar_stop);
		// Stop clears the handle and the playing flag at once, without a looper idle.
		assertEquals(0, activity.mFilePlayHandle);
		assertFalse(activity.mbPlay);
		play(200);
		Object frame = activity.mSingleMonitor.mFrame;
		play(400);
		assertSame(frame, activity.mSingleMonitor.mFrame);
		// Playing again restarts the clip: 0.5 s in, the current second is still 0.
		click(activity, R.id.local_playback_controlbar_play);
		play(500);
		assertTrue(activity.mbPlay);
		assertEquals(0, activity.mCurrentValues);
	}

	@Test
	public void speedStepsThroughHalfNormalDoubleAndRateFollows() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		// Both presses read 2X, so speed stops rising at 2X.
		String[] up = { "2X", "2X" };
		for (String expected : up) {
			click(activity, R.id.local_playback_controlbar_speedup);
			assertEquals(expected, text(activity, R.id.local_playback_playrate_text));
		}
		play(1500);
		// At 2X, 1.5 s of real time covers at least 2 seconds of the clip.
		assertTrue(activity.mCurrentValues >= 2);
		// Stepping down from 2X gives 1X, then -2X, the lowest step, which a further press keeps.
		String[] down = { "1X", "-2X", "-2X" };
		for (String expected : down) {
			click(activity, R.id.local_playback_controlbar_speeddown);
			assertEquals(expected, text(activity, R.id.local_playback_playrate_text));
		}
		click(activity, R.id.local_playback_controlbar_stop);
		click(activity, R.id.local_playback_controlbar_play);
		// Restarted and set one step below 1X, 1.5 s of real time covers less than one clip
		// second, so the current second stays 0.
		click(activity, R.id.local_playback_controlbar_speeddown);
		play(1500);
		assertEquals(0, activity.mCurrentValues);
	}

	@Test
	public void releasingSeekBarSeeksToThatShareOfTheFile() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		play(300);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.local_playback_progressbar);
		bar.setProgress(3);
		// setProgress does not call the touch callbacks, so the release is delivered by hand;
		// position 3 of max 4 lands on second 3.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		play(300);
		assertEquals(3, activity.mCurrentValues);
	}

	@Test
	public void soundTogglesSpeakerIcon() throws Exception {
		LocalPlaybackActivity activity = open(makeVideo().getPath());
		click(activity, R.id.local_playback_controlbar_sound);
		assertEquals(R.drawable.speaker_off, imageRes(activity, R.id.local_playback_controlbar_sound));
		click(activity, R.id.local_playback_controlbar_sound);
		assertEquals(R.drawable.speaker_on, imageRes(activity, R.id.local_playback_controlbar_sound));
	}

	@Test
	public void fileThatCannotBeOpenedGivesNoHandleAndControlsStaySafe() {
		LocalPlaybackActivity activity = open("/no/such/clip.mp4");
		assertEquals(0, activity.mFilePlayHandle);
		// With no file open, play is pressed three times and every other control once.
		int[] controls = { R.id.local_playback_controlbar_play, R.id.local_playback_controlbar_play,
				R.id.local_playback_controlbar_speedup, R.id.local_playback_controlbar_speeddown,
				R.id.local_playback_controlbar_sound, R.id.local_playback_controlbar_stop,
				R.id.local_playback_controlbar_play };
		for (int id : controls) {
			click(activity, id);
		}
		assertNotNull(activity.mFilePlayer);
		assertEquals(0, activity.mFilePlayHandle);
	}
}
