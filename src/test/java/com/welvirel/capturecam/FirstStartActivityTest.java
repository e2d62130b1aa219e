/*
 * Robolectric tests for the launch flow, with helpers that FirstSetWifiActivityTest also uses.
 * FirstStartActivity reads the isFirst preference, which counts as 1 when unset. On a fresh
 * install its guide offers next, which opens wifi search, and skip, which stores 0 and opens
 * ConnectSucceedActivity. Once 0 is stored, it opens MainActivity after about three seconds unless
 * closed first. MainActivity then loads the saved devices into the static lists and opens live
 * view. ConnectSucceedActivity goes to MainActivity after three seconds of looper time. The static
 * lists are cleared after each test.
 */
package com.welvirel.capturecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.galnedor.P2PCam264.DatabaseManager;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MainActivity;
import com.galnedor.P2PCam264.RealPlayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {

	@After
	public void clearLists() {
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
	}

	static void tap(View view) {
		// Touch events, a down then an up at the origin, so the view's touch handling runs as it
		// would for a finger, not just its click listener.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static Intent nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns and gives null when none was
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static int storedIsFirst() {
		// Falls back to 1 when nothing is stored, the same as a fresh install.
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("isFirst", Context.MODE_PRIVATE).getInt("isFirst", 1);
	}

	@Test
	public void freshInstallShowsGuideAndNextOpensWifiSearch() {
		Activity activity = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		tap(activity.findViewById(R.id.button1));
		assertEquals(SearchAPWifiActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Next leaves the preference unset, so the guide shows again on the next launch.
		assertEquals(1, storedIsFirst());
	}

	@Test
	public void skipStoresSeenAndOpensConnectSucceeded() {
		Activity activity = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		tap(activity.findViewById(R.id.button2));
		Intent intent = nextStarted(activity);
		assertEquals(ConnectSucceedActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("_wifi_name_", intent.getStringExtra("name"));
		assertEquals("psd", intent.getStringExtra("password"));
		assertEquals(0, storedIsFirst());
	}

	@Test
	public void laterStartOpensMainWhichLoadsSavedCamerasAndOpensLiveView() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("isFirst", Context.MODE_PRIVATE)
				.edit().putInt("isFirst", 0).commit();
		new DatabaseManager(RuntimeEnvironment.getApplication())
				.addDevice("Camera", "UID-SAVED-1", "", "", "admin", "888888", 3, 0);
		Activity activity = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.connected_text));
		// 3.8 s of real time then a drained looper, past the roughly three-second wait before
		// MainActivity opens.
		Thread.sleep(3800);
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = nextStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The saved device becomes one camera, and the DeviceList entry shares its UUID.
		assertEquals(1, DeviceListActivity.CameraList.size());
		assertEquals("UID-SAVED-1", DeviceListActivity.CameraList.get(0).getUID());
		assertEquals(DeviceListActivity.CameraList.get(0).getUUID(), DeviceListActivity.DeviceList.get(0).UUID);
		assertEquals(RealPlayActivity.class.getName(), nextStarted(mainActivity).getComponent().getClassName());
	}

	@Test
	public void laterStartClosedWithinThreeSecondsOpensNothing() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("isFirst", Context.MODE_PRIVATE)
				.edit().putInt("isFirst", 0).commit();
		ActivityController<FirstStartActivity> controller = Robolectric.buildActivity(FirstStartActivity.class).setup();
		// Back and destroy come inside the wait, so the delayed start must not fire afterwards.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		Thread.sleep(3800);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted(controller.get()));
	}

	@Test
	public void connectSucceededLeadsToMainAfterThreeSeconds() {
		Activity activity = Robolectric.buildActivity(ConnectSucceedActivity.class).setup().get();
		// The looper clock is advanced here: nothing started at 2 s, MainActivity at 3 s, and the
		// screen finishing.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(null, nextStarted(activity));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertSame(true, activity.isFinishing());
	}
}
