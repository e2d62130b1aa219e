/*
 * Robolectric tests for DoorbellPictureActivity, launched with channel 0, which polls the static
 * Camera.bytPic1 buffer on the wall clock. The tests show the image staying empty while the buffer
 * is empty and appearing once it holds bytes, the progress bar going up along the way, back button
 * and back key finishing the screen, and a destroyed screen no longer moving its bar. tearDown
 * empties bytPic1 so that a picture set by one test cannot reach the next.
 */
package com.galnedor.P2PCamLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tutk.IOTC.Camera;
import com.welvirel.capturecam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DoorbellPictureActivityTest {

	@After
	public void tearDown() {
		Camera.bytPic1 = new byte[0];
	}

	private static Activity open() {
		return Robolectric.buildActivity(DoorbellPictureActivity.class,
				new Intent().putExtra("channel", 0)).setup().get();
	}

	/**
	 * Real sleep followed by draining the main looper, so ticks timed by the wall clock and the UI
	 * work they post have both run.
	 */
	private static void waitFor(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPushedPictureOnceThereIsOneAndBarRises() throws Exception {
		Activity activity = open();
		ImageView image = (ImageView) activity.findViewById(R.id.imageView1);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		// After 2.5 s with an empty buffer the bar stands at 1 and no drawable is set; two more
		// seconds with data set raise it to 2 and show the picture.
		waitFor(2500);
		assertNull(image.getDrawable());
		assertEquals(1, bar.getProgress());
		Camera.bytPic1 = "jpeg".getBytes();
		waitFor(2000);
		assertNotNull(image.getDrawable());
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void backButtonAndBackKeyFinish() {
		Activity activity = open();
		activity.findViewById(R.id.buttonBack).performClick();
		assertTrue(activity.isFinishing());
		activity = open();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closedScreenRefreshesNoMore() throws Exception {
		ActivityController<DoorbellPictureActivity> controller = Robolectric.buildActivity(
				DoorbellPictureActivity.class, new Intent().putExtra("channel", 0)).setup();
		controller.pause().stop().destroy();
		ProgressBar bar = (ProgressBar) controller.get().findViewById(R.id.progressBar1);
		// The first wait lets any tick already under way settle before the progress is read; after
		// a second equal wait it must be unchanged.
		waitFor(2200);
		int progress = bar.getProgress();
		waitFor(2200);
		assertEquals(progress, bar.getProgress());
	}
}
