package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's LAN search result (the SDK is not to be had here): one camera
 * found on the local network.
 */
public class st_LanSearchInfo {
	/** The camera's UID, NUL-padded. */
	public byte[] UID;
	public int port;

	public st_LanSearchInfo(byte[] UID, int port) {
		this.UID = UID;
		this.port = port;
	}
}
