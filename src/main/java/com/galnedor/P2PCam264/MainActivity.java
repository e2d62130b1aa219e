/*
 * Fills the shared camera lists from the saved-camera table and skips any UID already listed. It
 * then starts RealPlayActivity and finishes itself, so Back does not return here.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

/**
 * Loads each saved camera that DeviceListActivity.DeviceList does not hold yet, then opens the live
 * view.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading runs synchronously first, so the lists are full before RealPlayActivity reads
		// them.
		loadDevices();
		startActivity(new Intent(this, RealPlayActivity.class));
		finish();
	}

	private void loadDevices() {
		DatabaseManager manager = new DatabaseManager(this);
		Cursor cursor = manager.queryDevices();
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				String name = cursor.getString(cursor.getColumnIndexOrThrow("dev_nickname"));
				String uid = cursor.getString(cursor.getColumnIndexOrThrow("dev_uid"));
				// The check ignores case. A second start of this activity therefore adds no camera
				// twice, and a row whose UID differs only in case from a listed camera is skipped.
				if (isListed(uid)) {
					continue;
				}
				String viewAccount = cursor.getString(cursor.getColumnIndexOrThrow("view_acc"));
				String viewPassword = cursor.getString(cursor.getColumnIndexOrThrow("view_pwd"));
				MyCamera camera = new MyCamera(name, uid, viewAccount, viewPassword);
				// Both lists are appended in the same step, so an index into CameraList names the
				// same camera in DeviceList.
				DeviceListActivity.CameraList.add(camera);
				DeviceListActivity.DeviceList.add(new DeviceInfo(id, camera.getUUID(), name, uid,
						viewAccount, viewPassword, "", 0, 0, null));
			}
		} finally {
			cursor.close();
			manager.close();
		}
	}

	private static boolean isListed(String uid) {
		for (DeviceInfo dev : DeviceListActivity.DeviceList) {
			if (dev.UID.equalsIgnoreCase(uid)) {
				return true;
			}
		}
		return false;
	}
}
