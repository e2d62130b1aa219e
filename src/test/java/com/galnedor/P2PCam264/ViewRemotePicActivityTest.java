/*
 * Robolectric tests that drive ViewRemotePicActivity against a RecordingCamera placed in the
 * static DeviceListActivity.CameraList, so every playback request the screen sends can be read
 * back with lastSent. A picture "arrives" when the test writes the static Camera.bytPic1 buffer,
 * waits on the wall clock and drains the main looper. The tests then check the image, the progress
 * bar, toasts, files written under external storage, the activity result and whether the screen
 * still listens to the camera. tearDown clears the camera list and empties bytPic1 so that no test
 * starts with a picture or a camera left over from another.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.welvirel.capturecam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewRemotePicActivityTest {
	/**
	 * Request type looked up with lastSent; the little-endian int at offset 4 of its payload tells
	 * the asks apart: 16 when fetching the picture, 17 when deleting it.
	 */
	private static final int IOTYPE_PLAYRECORD = 0xFF00050A;
	/**
	 * Passed unchanged as the event_time2 extra; each playback request must carry these eight
	 * bytes at offsets 12 to 19.
	 */
	private static final byte[] EVENT_TIME = { (byte) 0xEA, 0x07, 12, 16, 3, 10, 20, 30 };
	private RecordingCamera camera;
	private ActivityController<ViewRemotePicActivity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		camera = new RecordingCamera("UIDCAM0300");
		// Added before setup(), because the fetch request already goes out during launch and the
		// first test reads it with no further action.
		DeviceListActivity.CameraList.add(camera);
		Intent intent = new Intent().putExtra("event_time2", EVENT_TIME)
				.putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", "UIDCAM0300");
		controller = Robolectric.buildActivity(ViewRemotePicActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		DeviceListActivity.CameraList.clear();
		// bytPic1 is static, so without this reset the next test would begin with a picture and
		// the before-picture failures could not be reached.
		Camera.bytPic1 = new byte[0];
	}

	/**
	 * Sleeps 2.6 s of real time, not looper time, so work timed by the wall clock can see the new
	 * buffer; idle() then runs the UI updates it posted.
	 */
	private void pictureArrives() throws InterruptedException {
		Camera.bytPic1 = "jpeg".getBytes();
		Thread.sleep(2600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * File.list gives null if the folder does not exist, so this is only called after a download
	 * has succeeded.
	 */
	private String[] downloads() {
		return new File(Environment.getExternalStorageDirectory(), "SYcam/downloadpic/UIDCAM0300").list();
	}

	@Test
	public void asksForEventPictureShowsItAndDownloadsItOnce() throws Exception {
		byte[] request = camera.lastSent(IOTYPE_PLAYRECORD);
		assertEquals(16, Packet.byteArrayToInt_Little(request, 4));
		assertArrayEquals(EVENT_TIME, Arrays.copyOfRange(request, 12, 20));

		pictureArrives();
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView1_remotepic)).getDrawable());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1_pic).getVisibility());

		click(R.id.button_down);
		assertEquals(activity.getString(R.string.txtDownloadSuccess), ShadowToast.getTextOfLatestToast());
		// Exactly one file is written, named SY_ followed by eight digits, an underscore, six
		// digits and .jpg.
		assertEquals(1, downloads().length);
		assertTrue(downloads()[0].matches("SY_\\d{8}_\\d{6}\\.jpg"));
		click(R.id.button_down);
		assertEquals(activity.getString(R.string.txtNotRepeatDownload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beforeThePictureDownloadAndDeleteFail() {
		click(R.id.button_down);
		assertEquals(activity.getString(R.string.txtDownloadFailed), ShadowToast.getTextOfLatestToast());
		click(R.id.button_del);
		assertEquals(activity.getString(R.string.txtDeleteFail), ShadowToast.getTextOfLatestToast());
		// Only the fetch request sent at launch is recorded; the failed delete sends nothing to
		// the camera.
		assertEquals(1, camera.sentTypes.size());
	}

	@Test
	public void deleteAfterThePictureAsksCameraAndFinishesOk() throws Exception {
		pictureArrives();
		click(R.id.button_del);
		byte[] request = camera.lastSent(IOTYPE_PLAYRECORD);
		assertEquals(17, Packet.byteArrayToInt_Little(request, 4));
		assertArrayEquals(EVENT_TIME, Arrays.copyOfRange(request, 12, 20));
		assertEquals(activity.getString(R.string.txtDeleteSucc), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesStopsPollingAndLetsGoOfTheCamera() throws Exception {
		// The 2.2 s wait lets any tick already under way run out before the picture is written, so
		// a null drawable afterwards shows that polling stopped on back.
		click(R.id.button_back);
		assertTrue(activity.isFinishing());
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
		pictureArrives();
		assertNull(((ImageView) activity.findViewById(R.id.imageView1_remotepic)).getDrawable());
		controller.pause().stop().destroy();
		// After destroy, the activity must no longer be among the camera's IOTC listeners.
		assertFalse(camera.mIOTCListeners.contains(activity));
	}
}
