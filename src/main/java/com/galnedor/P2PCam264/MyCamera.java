package com.galnedor.P2PCam264;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.UUID;

/**
 * A camera of the app: its name, UID, a UUID made once, and the streams it reported.
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {
	private static final int IOTYPE_GET_SUPPORTSTREAM_RESP = 809;

	private final String mName;
	private final String mUID;
	private final String mUUID = UUID.randomUUID().toString();
	/** The channel of each stream; one stream, channel 0, until the camera reports its own. */
	private volatile int[] mStreamChannels = { 0 };

	public MyCamera(String name, String uid, String account, String password) {
		mName = name;
		mUID = uid;
		registerIOTCListener(this);
	}

	public String getName() {
		return mName;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	public void resetEventCount() {
		// this app counts no events, so there is nothing to reset
	}

	public int[] getSupportedStream() {
		return mStreamChannels;
	}

	// 809: the stream count, then for each stream its index and channel as shorts
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (avIOCtrlMsgType != IOTYPE_GET_SUPPORTSTREAM_RESP || data.length < 4) {
			return;
		}
		int count = Math.max(0, Math.min(Packet.byteArrayToInt_Little(data, 0), (data.length - 4) / 4));
		int[] channels = new int[count];
		for (int i = 0; i < count; i++) {
			int pos = 4 + i * 4 + 2;
			channels[i] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
		}
		mStreamChannels = channels;
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int width, int height) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead,
			int headlen, byte[] data, int dataLen) {
	}
}
