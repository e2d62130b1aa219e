package com.galnedor.P2PCam264;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.ArrayList;
import java.util.List;

/** A camera whose IO-control requests a test can read, and whose device side the test plays. */
public class RecordingCamera extends MyCamera {
	public final List<Integer> sentTypes = new ArrayList<Integer>();
	public final List<String> audio = new ArrayList<String>();
	private final List<byte[]> sentData = new ArrayList<byte[]>();

	public RecordingCamera(String uid) {
		super("Camera", uid, "admin", "888888");
	}

	@Override
	public synchronized void sendIOCtrl(int avChannel, int type, byte[] data) {
		sentTypes.add(type);
		sentData.add(data);
	}

	@Override
	public synchronized void startListening(int avChannel) {
		audio.add("listen " + avChannel);
	}

	@Override
	public synchronized void stopListening(int avChannel) {
		audio.add("stop " + avChannel);
	}

	@Override
	public synchronized void SetMute(int avChannel, boolean mute) {
		audio.add("mute " + mute);
	}

	/** The data of the last request of that type, or null. */
	public synchronized byte[] lastSent(int type) {
		int i = sentTypes.lastIndexOf(type);
		return i < 0 ? null : sentData.get(i);
	}

	/** The camera answers, as the SDK hands replies on. */
	public void reply(int avChannel, int type, byte[] data) {
		reply(this, avChannel, type, data);
	}

	/** Any camera answers, as the SDK hands replies on to its listeners. */
	public static void reply(Camera camera, int avChannel, int type, byte[] data) {
		for (IRegisterIOTCListener listener : camera.mIOTCListeners) {
			listener.receiveIOCtrlData(camera, avChannel, type, data);
		}
	}

	/** The session state changes, as the SDK reports it. */
	public void session(int resultCode) {
		for (IRegisterIOTCListener listener : mIOTCListeners) {
			listener.receiveSessionInfo(this, resultCode);
		}
	}
}
