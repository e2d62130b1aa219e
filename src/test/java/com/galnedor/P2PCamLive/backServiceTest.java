/*
 * Robolectric test that follows a camera from the database to the background service. Two devices
 * are saved, MainActivity opens RealPlayActivity, and playing the second camera makes live view
 * start backService. The service is then built from that start intent. Replies are counted through
 * log lines tagged backService that contain --receive--, which shows the service hears the picked
 * camera and not the other one. tearDown clears the static device lists, RealPlayActivity.mInfo
 * and LiveViewActivity.mCamera so the next test starts from nothing.
 */
package com.galnedor.P2PCamLive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galnedor.P2PCam264.DatabaseManager;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.LiveViewActivity;
import com.galnedor.P2PCam264.MainActivity;
import com.galnedor.P2PCam264.MyCamera;
import com.galnedor.P2PCam264.RealPlayActivity;
import com.galnedor.P2PCam264.RealPlayActivityTest;
import com.galnedor.P2PCam264.RecordingCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class backServiceTest {
	private ActivityController<RealPlayActivity> controller;

	@After
	public void tearDown() {
		// Only pause is called here; the static state below is what would otherwise carry into
		// later tests.
		controller.pause();
		Arrays.fill(RealPlayActivity.mInfo, null);
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
		LiveViewActivity.mCamera = null;
	}

	/**
	 * ShadowLog keeps the log lines for the whole test, so this count only grows.
	 */
	private static int received() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("backService")) {
			n += item.msg.contains("--receive--") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void cameraPickedInLiveViewIsHeardByTheServiceItStarts() throws Exception {
		DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication());
		manager.addDevice("Camera", "UIDCAM0500", "", "", "admin", "888888", 3, 0);
		manager.addDevice("Camera", "UIDCAM0501", "", "", "admin", "888888", 3, 0);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity's launch intent is reused, so RealPlayActivity gets the extras the app
		// itself passes.
		controller = Robolectric.buildActivity(RealPlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		MyCamera picked = DeviceListActivity.CameraList.get(1);
		RealPlayActivityTest.play(controller.get(), picked, 0);

		Intent start = shadowOf(controller.get()).getNextStartedService();
		assertEquals(backService.class.getName(), start.getComponent().getClassName());
		// startCommand(0, 1) is flags 0 with start id 1, as the first start would have.
		backService service = Robolectric.buildService(backService.class, start).create().startCommand(0, 1).get();
		// The reply goes through the picked camera's listener list, so it is counted only if the
		// service registered itself on that camera.
		RecordingCamera.reply(picked, 0, -16775915, new byte[16]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received());

		// A direct call naming the other camera leaves the count at 1, so the service only logs
		// for the picked camera.
		service.receiveIOCtrlData(DeviceListActivity.CameraList.get(0), 0, -16775915, new byte[16]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received());
	}
}
