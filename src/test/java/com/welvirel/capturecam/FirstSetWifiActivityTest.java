/*
 * Robolectric tests for FirstSetWifiActivity, which asks a RecordingCamera for the access points
 * it can see, lists them, and sends the chosen network and password back to the camera. Tests
 * build AP-list replies record by record, then read the rows through the list adapter and the
 * requests back with lastSent. Rows are rebuilt on a timer and by the refresh button. They also
 * cover count/payload mismatches, password length, a delayed re-ask after the set-wifi reply, and
 * navigation to the next and previous screens. tearDown destroys the activity unless a test
 * already did, and clears the camera list.
 */
package com.welvirel.capturecam;

import static com.welvirel.capturecam.FirstStartActivityTest.nextStarted;
import static com.welvirel.capturecam.FirstStartActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.RecordingCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirstSetWifiActivityTest {
	private RecordingCamera camera;
	private ActivityController<FirstSetWifiActivity> controller;
	private FirstSetWifiActivity activity;

	@Before
	public void setUp() {
		// Called before the activity is built, so launch sees the state it sets.
		SearchAPWifiActivityTest.setWifiConnected(false);
		camera = new RecordingCamera("UIDCAM0100");
		DeviceListActivity.CameraList.add(camera);
		Intent intent = new Intent().putExtra("dev_uid", "UIDCAM0100").putExtra("dev_uuid", camera.getUUID());
		controller = Robolectric.buildActivity(FirstSetWifiActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Some tests destroy the activity themselves, and destroying it twice would fail.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		DeviceListActivity.CameraList.clear();
	}

	/** One AP record: the 32-byte SSID, then mode, enctype, signal and status. */
	private static byte[] ap(String ssid, int mode, int enctype, int signal) {
		// SSID length is used as its byte count, so only ASCII names fit; byte 35, the status,
		// stays zero.
		byte[] record = new byte[36];
		System.arraycopy(ssid.getBytes(), 0, record, 0, ssid.length());
		record[32] = (byte) mode;
		record[33] = (byte) enctype;
		record[34] = (byte) signal;
		return record;
	}

	/**
	 * The count is written apart from the records, so tests can send a count that disagrees with
	 * them.
	 */
	private void replyApList(int count, byte[]... records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Packet.intToByteArray_Little(count), 0, 4);
		for (byte[] record : records) {
			out.write(record, 0, record.length);
		}
		camera.reply(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, out.toByteArray());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView_wifi);
		// Builds a fresh row view from the adapter, so it shows the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private int rowCount() {
		return ((ListView) activity.findViewById(R.id.listView_wifi)).getAdapter().getCount();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int imageRes(View row, int id) {
		// Resource id the background drawable was loaded from, which tells the signal and power
		// icons apart.
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * A click opens the password dialog; the positive button sends, and the drained looper runs
	 * any UI update it posts.
	 */
	private void connectToRow(int position, String password) {
		((ListView) activity.findViewById(R.id.listView_wifi)).performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1_check)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int listRequests() {
		int n = 0;
		for (int type : camera.sentTypes) {
			n += type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ ? 1 : 0;
		}
		return n;
	}

	@Test
	public void asksForApListOnOpenAndRefresh() {
		assertEquals(1, listRequests());
		tap(activity.findViewById(R.id.btnRefresh_wifi));
		assertEquals(2, listRequests());
	}

	@Test
	public void replyListsHomeNetworksWithSignalBandAndSecurity() {
		// The SYCAM-1234 network is left out, giving four rows; enctype 6, 1, 3 and 9 read as
		// shown below, and signals 76, 61, 56 and 55 fall to levels 3, 2, 1 and 0.
		replyApList(5, ap("Home", 0, 6, 76), ap("SYCAM-1234", 0, 1, 90), ap("Cafe", 0, 1, 61),
				ap("Shop", 0, 3, 56), ap("Far", 0, 9, 55));
		assertEquals(4, rowCount());
		String[][] expected = { { "Home", "WPA2 AES" }, { "Cafe", "None" }, { "Shop", "WPA TKIP" }, { "Far", "Unknown" } };
		int[] levels = { R.drawable.wifi_level_3, R.drawable.wifi_level_2, R.drawable.wifi_level_1, R.drawable.wifi_level_0 };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i][0], text(row(i), R.id.test_View1));
			assertEquals(expected[i][1], text(row(i), R.id.test_View2));
			assertEquals(levels[i], imageRes(row(i), R.id.test_image));
		}
	}

	@Test
	public void zeroCountLeavesRowsThatSendNothingUntilNextRebuild() {
		// A zero count leaves the old row in the adapter, but clicking it sends nothing; only the
		// refresh rebuild empties the list.
		replyApList(1, ap("Home", 0, 6, 80));
		replyApList(0);
		assertEquals(1, rowCount());
		connectToRow(0, "secret1");
		assertNull(camera.lastSent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ));
		tap(activity.findViewById(R.id.btnRefresh_wifi));
		assertEquals(0, rowCount());
	}

	@Test
	public void payloadShorterThanItsCountGivesTheWholeRecords() {
		// The count says three but two records follow, and only the two whole records become rows.
		replyApList(3, ap("Home", 0, 6, 80), ap("Cafe", 0, 1, 70));
		assertEquals(2, rowCount());
	}

	@Test
	public void rowAfterLeftOutCameraNetworkNamesItsOwnNetwork() {
		// The camera network is dropped, so row 1 is Cafe. The request holds the SSID at 0 ending
		// in a zero byte, the password at 32, mode at 64 and enctype at 65.
		replyApList(3, ap("Home", 0, 6, 80), ap("SYCAM-1234", 0, 1, 90), ap("Cafe", 2, 4, 70));
		connectToRow(1, "secret1");
		byte[] request = camera.lastSent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ);
		assertEquals("Cafe", new String(request, 0, 4));
		assertEquals(0, request[4]);
		assertArrayEquals("secret1".getBytes(), Arrays.copyOfRange(request, 32, 39));
		assertEquals(2, request[64]);
		assertEquals(4, request[65]);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1_setwifi).getVisibility());

		// the list is rebuilt every 5 s; the chosen network is then marked
		tap(activity.findViewById(R.id.btnRefresh_wifi));
		assertEquals(R.drawable.wifipower_off, imageRes(row(0), R.id.test_wifipower));
		assertEquals(R.drawable.wifipower_on, imageRes(row(1), R.id.test_wifipower));

		// Next passes the chosen network and its password on to ConnectSucceedActivity.
		tap(activity.findViewById(R.id.btnNex_wifi));
		Intent intent = nextStarted(activity);
		assertEquals(ConnectSucceedActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Cafe", intent.getStringExtra("name"));
		assertEquals("secret1", intent.getStringExtra("password"));
	}

	@Test
	public void passwordShorterThanFourBytesSendsNothing() {
		replyApList(1, ap("Home", 0, 6, 80));
		connectToRow(0, "abc");
		assertNull(camera.lastSent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ));
		connectToRow(0, "abcd");
		assertEquals("abcd", new String(camera.lastSent(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ), 32, 4));
	}

	@Test
	public void setWifiReplyAsksForListAgainThirtySecondsLater() {
		// The looper clock is advanced: no new request at 29 s, the second AP-list request at 30
		// s.
		camera.reply(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP, new byte[8]);
		shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
		assertEquals(1, listRequests());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, listRequests());
	}

	@Test
	public void closedScreenRebuildsNoMore() throws Exception {
		controller.pause().stop().destroy();
		// The first wait lets a pending rebuild pass; 1.2 + 4.5 s then spans more than one period,
		// and the same adapter object shows no rebuild ran.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		Object adapter = activity.adapter;
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(adapter, activity.adapter);
	}

	@Test
	public void backOpensWifiSearch() {
		tap(activity.findViewById(R.id.btnPre_wifi));
		assertEquals(SearchAPWifiActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
