package com.galnedor.P2PCam264;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the native file player (the native player is not to be had here): it plays an
 * H.264 MP4 file by handing the decoding on to JCodec. A handle of 0 stands for no open file and
 * does nothing. The player has no sound output.
 */
public class FilePlayer {
	private static final int TYPE_TOTAL = 1;
	private static final int TYPE_FRAME = 2;
	private static final int TYPE_END = 3;

	private static class Playback {
		SeekableByteChannel channel;
		FrameGrab grab;
		double seconds;
		int frames;
		Thread thread;
		volatile boolean running;
		volatile boolean paused;
		volatile int speed = 1;
		volatile int seekPercent = -1;
	}

	private final Map<Integer, Playback> mPlaybacks = new ConcurrentHashMap<Integer, Playback>();
	private int mNextHandle = 1;
	private volatile FilePlaybackInterface mInterface;

	/** Opens the file, or returns 0 when it can't be opened. */
	public int AVOpenFileDecoder(byte[] path) {
		Playback p = new Playback();
		try {
			p.channel = NIOUtils.readableChannel(new File(new String(path)));
			p.grab = FrameGrab.createFrameGrab(p.channel);
			p.seconds = p.grab.getVideoTrack().getMeta().getTotalDuration();
			p.frames = p.grab.getVideoTrack().getMeta().getTotalFrames();
		} catch (IOException | JCodecException | RuntimeException e) {
			NIOUtils.closeQuietly(p.channel);
			return 0;
		}
		int handle = mNextHandle++;
		mPlaybacks.put(handle, p);
		return handle;
	}

	public void SetFilePlaybackInterface(FilePlaybackInterface playbackInterface) {
		mInterface = playbackInterface;
	}

	public void AVStartFilePlay(int handle) {
		final Playback p = mPlaybacks.get(handle);
		if (p == null || p.thread != null) {
			return;
		}
		p.running = true;
		p.thread = new Thread(new Runnable() {
			public void run() {
				play(p);
			}
		});
		p.thread.start();
	}

	private void play(Playback p) {
		double fps = p.seconds > 0 ? p.frames / p.seconds : 25;
		callback(null, 0, 0, TYPE_TOTAL, (int) Math.round(p.seconds));
		int index = 0;
		try {
			while (p.running) {
				if (p.seekPercent >= 0) {
					index = Math.min(p.frames - 1, p.frames * p.seekPercent / 100);
					p.seekPercent = -1;
					p.grab.seekToFramePrecise(index);
				}
				if (p.paused) {
					Thread.sleep(20);
					continue;
				}
				Picture picture = p.grab.getNativeFrame();
				if (picture == null) {
					callback(null, 0, 0, TYPE_END, 0);
					return;
				}
				deliver(picture, (int) (index / fps));
				index++;
				long delay = (long) (1000 / fps);
				Thread.sleep(p.speed < 0 ? delay * -p.speed : delay / p.speed);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException | JCodecException e) {
			callback(null, 0, 0, TYPE_END, 0);
		}
	}

	/** Hands the frame on as RGB bytes, three a pixel. */
	private void deliver(Picture picture, int second) {
		Picture frame = picture.cropped();
		Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
		byte[] data = rgb.getPlaneData(0);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] + 128);
		}
		callback(data, rgb.getWidth(), rgb.getHeight(), TYPE_FRAME, second);
	}

	private void callback(byte[] data, int width, int height, int nType, int nValues) {
		FilePlaybackInterface playbackInterface = mInterface;
		if (playbackInterface != null) {
			playbackInterface.FilePlaybackCallback(0, data, width, height, nType, nValues);
		}
	}

	public void AVStopFilePlay(int handle) {
		Playback p = mPlaybacks.get(handle);
		if (p == null || p.thread == null) {
			return;
		}
		p.running = false;
		p.thread.interrupt();
		try {
			p.thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		p.thread = null;
	}

	public void AVCloseFileDecoder(int handle) {
		AVStopFilePlay(handle);
		Playback p = mPlaybacks.remove(handle);
		if (p != null) {
			NIOUtils.closeQuietly(p.channel);
		}
	}

	/** 1 pauses, 0 resumes. */
	public void AVFilePause(int handle, int pause) {
		Playback p = mPlaybacks.get(handle);
		if (p != null) {
			p.paused = pause == 1;
		}
	}

	public void AVFileSeekPos(int handle, int percent) {
		Playback p = mPlaybacks.get(handle);
		if (p != null) {
			p.seekPercent = percent;
		}
	}

	/** 2 plays twice as fast, -2 at half speed, 1 at normal speed. */
	public void AVFileSetSpeed(int handle, int speed) {
		Playback p = mPlaybacks.get(handle);
		if (p != null && speed != 0) {
			p.speed = speed;
		}
	}

	public void AVFileSetMute(int handle, int mute) {
		// no sound output here
	}
}
