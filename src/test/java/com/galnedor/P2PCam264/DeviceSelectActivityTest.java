/*
 * Checks DeviceSelectActivity's tree. Camera rows expand to one row per stream the camera reported
 * and collapse again, and picking a channel row returns the camera's UID, UUID and channel plus
 * the requesting view number.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.capturecam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {

	@After
	public void tearDown() {
		// The camera lists are static, so they are cleared after each test.
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
	}

	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Builds each adapter row and reads its title text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.deviceselectitemtext)).getText().toString());
		}
		return titles;
	}

	@Test
	public void camerasExpandToReportedChannelsCollapseAndAChannelIsReturned() {
		RecordingCamera first = RealPlayActivityTest.addCamera("UIDCAM0700");
		RealPlayActivityTest.addCamera("UIDCAM0701");
		// 809: two streams, on channels 0 and 1
		first.reply(0, 809, new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0 });
		// MyCamera reads count min(2, (12-4)/4) = 2 and takes the channels from bytes 6-7 and
		// 10-11, giving {0, 1}. The first camera therefore expands to two rows.
		Activity activity = Robolectric.buildActivity(DeviceSelectActivity.class,
				new Intent().putExtra("view_number", 3)).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> collapsed = Arrays.asList("Camera[UIDCAM0700]", "Camera[UIDCAM0701]");
		assertEquals(collapsed, rows(list));

		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("Camera[UIDCAM0700]", "Channel 1", "Channel 2", "Camera[UIDCAM0701]"), rows(list));
		list.performItemClick(null, 0, 0);
		assertEquals(collapsed, rows(list));
		// The second camera got no reply and keeps its single default stream, so expanding it adds
		// one row: 3 in all.
		list.performItemClick(null, 1, 1);
		assertEquals(3, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		// After the first camera is expanded again, the rows are: camera, Channel 1, Channel 2,
		// second camera, its Channel 1. Row 2 is the first camera's second stream, hence channel
		// 1.
		list.performItemClick(null, 2, 2);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("UIDCAM0700", result.getStringExtra("dev_uid"));
		assertEquals(first.getUUID(), result.getStringExtra("dev_uuid"));
		assertEquals(1, result.getIntExtra("camera_channel", -1));
		assertEquals(3, result.getIntExtra("view_number", -1));
		assertTrue(activity.isFinishing());
	}
}
