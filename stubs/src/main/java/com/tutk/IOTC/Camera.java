package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera SDK's Camera (the SDK and the camera are not to be had here). It sends
 * nothing over the network: a run plays the device through the public fields, putting cameras on
 * the LAN in {@link #lanDevices}, a pushed picture in {@link #bytPic1}, and delivering replies and
 * states to {@link #mIOTCListeners}. While a channel is shown, it sends a plain frame to the
 * listeners a few times a second.
 */
public class Camera {
	private static final int FRAME_WIDTH = 320;
	private static final int FRAME_HEIGHT = 240;
	private static final int FRAME_RATE = 5;

	/** The picture the camera last pushed. */
	public static byte[] bytPic1 = new byte[0];
	/** The cameras that a LAN search finds. */
	public static List<st_LanSearchInfo> lanDevices = new ArrayList<st_LanSearchInfo>();
	/** The registered listeners: the device side hands its replies and states to them. */
	public final List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();

	private volatile boolean mSessionConnected = false;
	private final Set<Integer> mConnectedChannels = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Thread> mShows = new ConcurrentHashMap<Integer, Thread>();
	private final Map<Integer, Bitmap> mLastFrames = new ConcurrentHashMap<Integer, Bitmap>();

	public static void init() {
		// no native library to start in the stand-in
	}

	public static st_LanSearchInfo[] SearchLAN() {
		return lanDevices.toArray(new st_LanSearchInfo[0]);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!mIOTCListeners.contains(listener)) {
			mIOTCListeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mIOTCListeners.remove(listener);
	}

	public void connect(String uid) {
		mSessionConnected = true;
		for (IRegisterIOTCListener listener : mIOTCListeners) {
			listener.receiveSessionInfo(this, 2);
		}
	}

	public void start(int avChannel, String viewAccount, String viewPassword) {
		mConnectedChannels.add(avChannel);
		for (IRegisterIOTCListener listener : mIOTCListeners) {
			listener.receiveChannelInfo(this, avChannel, 2);
		}
	}

	public boolean isSessionConnected() {
		return mSessionConnected;
	}

	public boolean isChannelConnected(int avChannel) {
		return mConnectedChannels.contains(avChannel);
	}

	/** 2 is LAN, the only way the stand-in connects. */
	public int getSessionMode() {
		return mSessionConnected ? 2 : -1;
	}

	public void sendIOCtrl(int avChannel, int type, byte[] data) {
		// goes to the device, which the stand-in does not have
	}

	public void startShow(final int avChannel) {
		synchronized (this) {
			if (mShows.containsKey(avChannel)) {
				return;
			}
			Thread show = new Thread(new Runnable() {
				public void run() {
					sendFrames(avChannel);
				}
			});
			mShows.put(avChannel, show);
			show.start();
		}
	}

	private void sendFrames(int avChannel) {
		Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(40, 90, 160));
		int framesThisSecond = 0;
		int frameCount = 0;
		long bytesThisSecond = 0;
		long secondStart = System.currentTimeMillis();
		while (true) {
			synchronized (this) {
				if (mShows.get(avChannel) != Thread.currentThread()) {
					return;
				}
				mLastFrames.put(avChannel, frame);
			}
			for (IRegisterIOTCListener listener : mIOTCListeners) {
				listener.receiveFrameData(this, avChannel, frame);
			}
			framesThisSecond++;
			frameCount++;
			bytesThisSecond += frame.getByteCount();
			long now = System.currentTimeMillis();
			if (now - secondStart >= 1000) {
				for (IRegisterIOTCListener listener : mIOTCListeners) {
					listener.receiveFrameInfo(this, avChannel, bytesThisSecond * 8 / 1000,
							framesThisSecond, 1, frameCount, 0);
				}
				framesThisSecond = 0;
				bytesThisSecond = 0;
				secondStart = now;
			}
			try {
				Thread.sleep(1000 / FRAME_RATE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void stopShow(int avChannel) {
		Thread show = mShows.remove(avChannel);
		if (show != null) {
			show.interrupt();
		}
		mLastFrames.remove(avChannel);
	}

	/** The last frame sent while the channel is shown, else null. */
	public Bitmap Snapshot(int avChannel) {
		return mLastFrames.get(avChannel);
	}

	public void startListening(int avChannel) {
		// no sound in the stand-in
	}

	public void stopListening(int avChannel) {
		// no sound in the stand-in
	}

	public void stopSpeaking(int avChannel) {
		// no sound in the stand-in
	}

	public void SetMute(int avChannel, boolean mute) {
		// no sound in the stand-in
	}
}
