/*
 * Drives RealPlayActivity under Robolectric with RecordingCamera fakes, which log what is sent to
 * them and replay chosen answers. RealPlayActivity.mInfo, Tmp_Info and SDCardTotalSize and the
 * DeviceListActivity lists are static. setUp therefore registers a camera before the activity
 * exists, and tearDown resets all of that state. Many steps sleep in real time for camera threads,
 * then idle the main looper to run what those threads posted.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.Packet;
import com.welvirel.capturecam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealPlayActivityTest {
	/**
	 * Type of the record request; the record test counts how often it is sent.
	 */
	private static final int RECORD_REQ = 784;
	private static final int DEVICE_REPORT = -16775933;
	private RecordingCamera camera;
	private ActivityController<RealPlayActivity> controller;
	private RealPlayActivity activity;

	@Before
	public void setUp() {
		// Registered before the activity is built, so the camera is in the lists from the start.
		camera = addCamera("UIDCAM0600");
		controller = Robolectric.buildActivity(RealPlayActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause();
		// The arrays keep their length and only lose their entries. -1 is the card size before any
		// report, which the record test's first case relies on.
		Arrays.fill(RealPlayActivity.mInfo, null);
		Arrays.fill(RealPlayActivity.Tmp_Info, null);
		RealPlayActivity.SDCardTotalSize = -1;
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
	}

	static RecordingCamera addCamera(String uid) {
		// Also used by DeviceSelectActivityTest. Both lists get the camera in one step, which
		// keeps their order matched.
		RecordingCamera camera = new RecordingCamera(uid);
		DeviceListActivity.CameraList.add(camera);
		DeviceListActivity.DeviceList.add(new DeviceInfo(0, camera.getUUID(), "Camera", uid, "admin",
				"888888", "", 0, 0, null));
		return camera;
	}

	private static VideoFrame frame(Activity activity, int view) {
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.realplaymonitorcontainer);
		// Four views lie in two rows of two: view 3 is row 3/2 = 1, column 3%2 = 1.
		return (VideoFrame) ((LinearLayout) container.getChildAt(view / 2)).getChildAt(view % 2);
	}

	private static void idle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Focuses the view, picks the camera in the picker, and waits until the view plays. */
	public static void play(RealPlayActivity activity, MyCamera chosen, int view) throws InterruptedException {
		// The view is clicked first because its add image opens the picker only on a focused view.
		frame(activity, view).performClick();
		frame(activity, view).mImgAdd.performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Like the picker, the result echoes the request's view_number; it always asks for channel
		// 0.
		Intent result = new Intent().putExtra("dev_uid", chosen.getUID()).putExtra("dev_uuid", chosen.getUUID())
				.putExtra("camera_channel", 0).putExtra("view_number", request.getIntExtra("view_number", -1));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		// Waits up to 30 × 100 ms = 3 s for the slot to report playing. On timeout it goes on, and
		// the caller's own checks fail.
		for (int i = 0; i < 30 && (RealPlayActivity.mInfo[view] == null || !RealPlayActivity.mInfo[view].bPlay); i++) {
			Thread.sleep(100);
		}
		idle(300);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** A device report (or, as type 817, a card report): nCmd, result 0, the value at offset. */
	private void report(int type, int nCmd, int offset, int value) {
		// Both ints are little-endian inside a 44-byte payload; tests use offset 40 for a card
		// size and 20 for a device report value.
		byte[] data = new byte[44];
		System.arraycopy(Packet.intToByteArray_Little(nCmd), 0, data, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(value), 0, data, offset, 4);
		camera.reply(0, type, data);
		// Runs whatever the reply posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int requests(int type) {
		return Collections.frequency(camera.sentTypes, type);
	}

	@Test
	public void tapFocusesFrameAndItsAddImageOpensPicker() {
		frame(activity, 2).performClick();
		assertEquals(2, activity.mVideoContainer.GetFocusChannel());
		assertTrue(frame(activity, 2).mbFocus);
		assertFalse(frame(activity, 0).mbFocus);
		frame(activity, 2).mImgAdd.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DeviceSelectActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("view_number", -1));
	}

	@Test
	public void pickedViewPlaysCameraFramesAndFillsPanel() throws Exception {
		play(activity, camera, 1);
		// The first three requests after a pick must go out in exactly this order.
		assertEquals(Arrays.asList(808, 816, 810), camera.sentTypes.subList(0, 3));
		// 1.2 s more lets frames and the panel figures arrive.
		idle(1200);
		assertNotNull(activity.mVideoContainer.GetMonitor(1).mFrame);
		assertEquals(View.INVISIBLE, frame(activity, 1).mImgAdd.getVisibility());
		assertEquals(activity.getString(R.string.connstus_connected), text(R.id.txtConnectionStatus));
		assertEquals("320x240", text(R.id.txtResolution));
		assertTrue(Integer.parseInt(text(R.id.txtFrameRate)) > 0);
		assertTrue(text(R.id.txtBitRate).matches("[1-9]\\d*Kbps"));
		assertEquals("1", text(R.id.txtOnlineNumber));
		assertEquals(activity.getString(R.string.connmode_lan), text(R.id.txtConnectionMode));
	}

	@Test
	public void sessionStatesSetStatusOrStopTheView() throws Exception {
		play(activity, camera, 0);
		// Codes 4, 5 and 8 each set a status text without stopping the view.
		int[] codes = { 4, 5, 8 };
		int[] texts = { R.string.connstus_unknown_device, R.string.connstus_wrong_password,
				R.string.connstus_connection_failed };
		for (int i = 0; i < codes.length; i++) {
			camera.session(codes[i]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(texts[i]), text(R.id.txtConnectionStatus));
		}
		// Code 1 keeps the view playing with no toast; code 3 shows the off-line toast and empties
		// view 0's slot.
		camera.session(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(RealPlayActivity.mInfo[0].bPlay);
		camera.session(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.device_outoff_line) + "!", ShadowToast.getTextOfLatestToast());
		assertNull(RealPlayActivity.mInfo[0]);
	}

	@Test
	public void stateStopsItsOwnViewAndAPickReplacesAPlayingCamera() throws Exception {
		RecordingCamera other = addCamera("UIDCAM0601");
		play(activity, camera, 0);
		play(activity, other, 1);
		// Only the view showing this camera stops; view 1 with the other camera plays on.
		camera.session(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RealPlayActivity.mInfo[0]);
		assertTrue(RealPlayActivity.mInfo[1].bPlay);

		// Picking this camera for view 1 replaces the other one there. The test takes a null
		// Snapshot(0) from the replaced camera as its stream having stopped.
		play(activity, camera, 1);
		assertEquals("UIDCAM0600", RealPlayActivity.mInfo[1].mDevUID);
		assertTrue(RealPlayActivity.mInfo[1].bPlay);
		assertNull(other.Snapshot(0));
	}

	@Test
	public void sameCameraInAnotherViewIsRefused() throws Exception {
		play(activity, camera, 0);
		// A camera already playing in view 0 cannot be picked for view 1: a toast appears and slot
		// 1 stays empty.
		play(activity, camera, 1);
		assertEquals(activity.getString(R.string.tips_task_already_exist), ShadowToast.getTextOfLatestToast());
		assertNull(RealPlayActivity.mInfo[1]);
	}

	@Test
	public void soundListensOnFocusedViewAndStopStopsIt() throws Exception {
		play(activity, camera, 0);
		click(R.id.realplay_toolbar_sound);
		assertEquals(Arrays.asList("listen 0", "mute false"), camera.audio);
		// A pause stops the listening and a resume starts it again, in that order.
		controller.pause().resume();
		assertEquals(Arrays.asList("listen 0", "mute false", "stop 0", "listen 0", "mute false"), camera.audio);
		click(R.id.realplay_toolbar_sound);
		assertEquals("stop 0", camera.audio.get(5));
		// Stop empties the slot, shows the add image again and leaves the camera with no snapshot.
		click(R.id.realplay_toolbar_stop);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RealPlayActivity.mInfo[0]);
		assertEquals(View.VISIBLE, frame(activity, 0).mImgAdd.getVisibility());
		assertNull(camera.Snapshot(0));
	}

	@Test
	public void landscapeHidesBarsAndPortraitShowsThem() {
		int[] bars = { R.id.realplay_title, R.id.pnlCameraInfo, R.id.realplayvideocontrol };
		// Each pair holds an orientation and the visibility that the title, info panel and control
		// bar must take.
		int[][] turns = { { Configuration.ORIENTATION_LANDSCAPE, View.GONE },
				{ Configuration.ORIENTATION_PORTRAIT, View.VISIBLE } };
		for (int[] turn : turns) {
			Configuration config = new Configuration(activity.getResources().getConfiguration());
			config.orientation = turn[0];
			controller.configurationChange(config);
			for (int id : bars) {
				assertEquals(turn[1], activity.findViewById(id).getVisibility());
			}
		}
	}

	@Test
	public void snapshotSavesJpegToCardOrTellsThereIsNone() throws Exception {
		play(activity, camera, 0);
		// With no card mounted, capture only shows the no-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.realplay_toolbar_capture);
		assertEquals(activity.getString(R.string.tips_no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.realplay_toolbar_capture);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		File folder = new File(Environment.getExternalStorageDirectory(), "SYcam/Snapshot/UIDCAM0600");
		String[] files = folder.list();
		// The name is REC_, eight digits, underscore, six digits and _CH01.jpg, and the same path
		// is inserted into MediaStore.
		assertTrue(files[0].matches("REC_\\d{8}_\\d{6}_CH01\\.jpg"));
		assertEquals(new File(folder, files[0]).getAbsolutePath(), shadowOf(activity.getContentResolver())
				.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void recordNeedsReportedCardOfFiftyAndAsksBeforeStopping() throws Exception {
		play(activity, camera, 0);
		// Each pair holds a card size (-1 meaning none reported) and the toast that refuses
		// recording; sizes 0 and 49 arrive as 817 reports.
		int[][] cards = { { -1, R.string.txtSDcardLack }, { 0, R.string.txtSDcardNone }, { 49, R.string.txtSDcardLack } };
		for (int[] card : cards) {
			if (card[0] >= 0) {
				report(817, 0, 40, card[0]);
			}
			click(R.id.realplay_toolbar_record);
			assertEquals(activity.getString(card[1]), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, requests(RECORD_REQ));

		// Since 49 was refused, 50 is the smallest size that starts recording.
		report(817, 0, 40, 50);
		click(R.id.realplay_toolbar_record);
		// The int at offset 4 of the record request must be 4.
		assertEquals(4, Packet.byteArrayToInt_Little(camera.lastSent(RECORD_REQ), 4));
		assertTrue(RealPlayActivity.mInfo[0].bRecordState);
		boolean markShown = false;
		// The recording mark can take up to 3.5 s to show, so it is polled every 100 ms.
		for (int i = 0; i < 35 && !markShown; i++) {
			idle(100);
			markShown = frame(activity, 0).mImgRec.getVisibility() == View.VISIBLE;
		}
		assertTrue(markShown);

		// Stopping goes through a confirmation dialog; its positive button sends the second record
		// request and clears the flag.
		click(R.id.realplay_toolbar_record);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, requests(RECORD_REQ));
		assertFalse(RealPlayActivity.mInfo[0].bRecordState);
	}

	@Test
	public void deviceReportSetsTemperatureAndRecordState() throws Exception {
		play(activity, camera, 0);
		// With value 37, this command fills txtTemperature with "37" and txtTemperatureHua with
		// "99".
		report(DEVICE_REPORT, 268435969, 20, 37);
		assertEquals("37", text(R.id.txtTemperature));
		assertEquals("99", text(R.id.txtTemperatureHua));
		// Under this command, 2 shows event recording and sets the flag; 0 clears both.
		report(DEVICE_REPORT, 268435474, 20, 2);
		assertEquals(activity.getString(R.string.eventrecord), text(R.id.txtRecState));
		assertTrue(RealPlayActivity.mInfo[0].bRecordState);
		report(DEVICE_REPORT, 268435474, 20, 0);
		assertEquals(activity.getString(R.string.norecord), text(R.id.txtRecState));
		assertFalse(RealPlayActivity.mInfo[0].bRecordState);
		// A device report carrying command 817 also sets SDCardTotalSize, here to 0.
		report(DEVICE_REPORT, 817, 40, 0);
		assertEquals(0, RealPlayActivity.SDCardTotalSize);
	}

	/** An upward swipe on the view. */
	private static void fling(View view) {
		// Three events 10 ms apart over 100 px are fast enough for a fling. VideoContainer turns
		// dx 0 and dy -100 into PTZ_UP.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void flingOnPlayingViewTurnsCameraThenStopsUnlessTheViewStoppedFirst() throws Exception {
		play(activity, camera, 0);
		fling(frame(activity, 0));
		// The first byte of the move is the direction, PTZ_UP = 1.
		byte[] move = camera.lastSent(4097);
		assertEquals(1, move[0]);
		// About 1.5 s of looper time later a stop follows: direction 0, with the speed value 8 in
		// the second byte.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		byte[] stop = camera.lastSent(4097);
		assertEquals(0, stop[0]);
		assertEquals(8, stop[1]);

		// Stop pressed at once: the scheduled stop finds the view's slot released
		fling(frame(activity, 0));
		click(R.id.realplay_toolbar_stop);
		shadowOf(Looper.getMainLooper()).idle();
		// The count is taken after the stop button's own traffic, so any later send would be the
		// delayed PTZ stop.
		int sent = camera.sentTypes.size();
		shadowOf(Looper.getMainLooper()).idleFor(1600, TimeUnit.MILLISECONDS);
		assertEquals(sent, camera.sentTypes.size());
	}
}
