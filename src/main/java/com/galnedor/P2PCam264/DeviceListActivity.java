package com.galnedor.P2PCam264;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app-wide camera lists that every screen reads; CameraList and DeviceList stay in the
 * same order.
 */
public class DeviceListActivity extends Activity {
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
}
