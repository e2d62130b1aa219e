package com.galnedor.P2PCam264;

import android.graphics.Bitmap;

/**
 * A saved camera as the screens know it; UUID ties it to its MyCamera in DeviceListActivity.
 */
public class DeviceInfo {
	public String UUID;
	public String UID;
	public String View_Account;
	public String View_Password;

	public DeviceInfo(long dbid, String uuid, String nickname, String uid,
			String viewAccount, String viewPassword, String status,
			int eventNotification, int channelIndex, Bitmap snapshot) {
		UUID = uuid;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
	}
}
