package com.galnedor.P2PCamLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnedor.P2PCam264.LiveViewActivity;
import com.galnedor.P2PCam264.RecordingCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class backServiceTest {

	@After
	public void tearDown() {
		LiveViewActivity.mCamera = null;
	}

	private static int received() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("backService")) {
			n += item.msg.contains("--receive--") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void takesRepliesOfTheLiveCameraOnly() {
		RecordingCamera live = new RecordingCamera("UIDCAM0500");
		LiveViewActivity.mCamera = live;
		backService service = Robolectric.buildService(backService.class).create().startCommand(0, 1).get();
		assertTrue(live.mIOTCListeners.contains(service));

		live.reply(0, -16775915, new byte[16]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received());

		service.receiveIOCtrlData(new RecordingCamera("UIDCAM0501"), 0, -16775915, new byte[16]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received());
	}
}
