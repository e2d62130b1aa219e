package com.welvirel.capturecam;

import static com.welvirel.capturecam.FirstStartActivityTest.nextStarted;
import static com.welvirel.capturecam.FirstStartActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCam264.DatabaseManager;
import com.galnedor.P2PCam264.DeviceInfo;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MainActivity;
import com.galnedor.P2PCam264.MyCamera;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAPWifiActivityTest {
	/**
	 * Taken from the application in setUp; its shadow's scan results are what the screen lists.
	 */
	private WifiManager wifiManager;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		scan("SYCAM-1234", "HomeNet", "SYCAM-9999");
		// Starting disconnected lets each connect test choose when Wi-Fi comes up.
		setWifiConnected(false);
	}

	@After
	public void tearDown() {
		// Without this, cameras from one test would count in the next test's size asserts.
		Camera.lanDevices.clear();
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
	}

	/**
	 * Replaces the whole scan list, so a later call drops every earlier network. All entries share
	 * one BSSID, level and frequency, and differ only by SSID.
	 */
	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
		}
		shadowOf(wifiManager).setScanResults(results);
	}

	/**
	 * Marks the TYPE_WIFI network as connected or disconnected; it is reported as available in
	 * both cases.
	 */
	static void setWifiConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Builds each row through the adapter's getView and reads its text view, so it checks the text
	 * as rendered rather than the data behind it.
	 */
	private static List<String> titles(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView1_ap);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.textView1_ap)).getText().toString());
		}
		return titles;
	}

	/**
	 * The sleep lets the screen's timed work run in real time. The idle then runs what was posted
	 * to the main looper in the meantime, such as toasts and activity starts.
	 */
	private static void waitTicks(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks position 1 with id 1 and a null view; under the default scan this picks SYCAM-9999.
	 */
	private static Activity pickSecondNetwork() {
		Activity activity = Robolectric.buildActivity(SearchAPWifiActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView1_ap);
		list.performItemClick(null, 1, 1);
		return activity;
	}

	@Test
	public void listsOnlyCameraNetworksAndRefreshScansAgain() {
		Activity activity = Robolectric.buildActivity(SearchAPWifiActivity.class).setup().get();
		// HomeNet is left out, and the scan order is kept.
		assertEquals(Arrays.asList("SYCAM-1234", "SYCAM-9999"), titles(activity));
		scan("Office", "SYCAM-5555");
		// Refresh rereads the replaced scan, so Office is dropped and the old cameras are gone.
		tap(activity.findViewById(R.id.btnRefresh_ap));
		assertEquals(Arrays.asList("SYCAM-5555"), titles(activity));
		scan("SYCAM-7777");
		// A scan-results broadcast also refreshes the list without a tap; the idle delivers it on
		// the main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("SYCAM-7777"), titles(activity));
	}

	@Test
	public void backOpensGuide() {
		Activity activity = Robolectric.buildActivity(SearchAPWifiActivity.class).setup().get();
		tap(activity.findViewById(R.id.btnPre_ap));
		assertEquals(FirstStartActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void pickedNetworkConnectsThenCameraIsFoundSavedAndWifiSetupOpens() throws Exception {
		// A device saved beforehand, so the end of the test can check that the new camera is added
		// beside it.
		new DatabaseManager(RuntimeEnvironment.getApplication())
				.addDevice("Camera", "UID-SAVED-1", "", "", "admin", "888888", 3, 0);
		Camera.lanDevices.add(new st_LanSearchInfo("UIDCAM0001\0\0\0\0".getBytes(), 32761));
		Activity activity = pickSecondNetwork();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		// Android keeps a plain-text SSID in quotes within a WifiConfiguration.
		assertEquals("\"SYCAM-9999\"", wifiManager.getConfiguredNetworks().get(0).SSID);

		setWifiConnected(true);
		// No idle here, yet CameraList is already filled, so the camera is found and stored off
		// the main looper.
		Thread.sleep(1500);
		assertEquals(1, DeviceListActivity.CameraList.size());
		// Only after the idle does the start of the next activity show up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = nextStarted(activity);
		assertEquals(FirstSetWifiActivity.class.getName(), intent.getComponent().getClassName());
		MyCamera camera = DeviceListActivity.CameraList.get(0);
		assertEquals("UIDCAM0001", intent.getStringExtra("dev_uid"));
		assertEquals(camera.getUUID(), intent.getStringExtra("dev_uuid"));
		assertTrue(camera.isSessionConnected());
		assertEquals(camera.getUUID(), DeviceListActivity.DeviceList.get(0).UUID);
		assertFalse(new DatabaseManager(activity).isNewDevice("UIDCAM0001"));

		// the live view's picker then lists the camera saved before and the new one, each once
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(MainActivity.class).setup();
		}
		List<String> uids = new ArrayList<String>();
		for (DeviceInfo device : DeviceListActivity.DeviceList) {
			uids.add(device.UID);
		}
		// The new camera comes first and the saved one second.
		assertEquals(Arrays.asList("UIDCAM0001", "UID-SAVED-1"), uids);
	}

	@Test
	public void cameraFoundTwiceIsSavedOnce() throws Exception {
		// Two hits with one unpadded UID.
		Camera.lanDevices.add(new st_LanSearchInfo("UIDCAM0002".getBytes(), 32761));
		Camera.lanDevices.add(new st_LanSearchInfo("UIDCAM0002".getBytes(), 32761));
		Activity activity = pickSecondNetwork();
		setWifiConnected(true);
		waitTicks(1500);
		assertEquals(1, DeviceListActivity.CameraList.size());
		assertEquals(1, DeviceListActivity.DeviceList.size());
		// No device was saved before, so a single row means the second hit was not stored again.
		assertEquals(1, new DatabaseManager(activity).queryDevices().getCount());
	}

	@Test
	public void noConnectionAfterEightTicksTellsFailureAndHidesBar() throws Exception {
		Activity activity = pickSecondNetwork();
		((ListView) activity.findViewById(R.id.listView1_ap)).performItemClick(null, 1, 1);
		// At 6.5 s no failure toast has shown yet.
		waitTicks(6500);
		assertNull(ShadowToast.getTextOfLatestToast());
		// By 8.8 s in total, the failure toast has shown.
		waitTicks(2300);
		assertEquals(activity.getString(R.string.connstus_connection_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertNull(nextStarted(activity));

		// the ticker goes on, so a connection that comes later still finds the camera
		Camera.lanDevices.add(new st_LanSearchInfo("UIDCAM0003".getBytes(), 32761));
		setWifiConnected(true);
		// A further 1.2 s is enough for the still-running check to see the connection.
		waitTicks(1200);
		assertEquals(FirstSetWifiActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
