/*
 * Draws the latest frame of one camera channel, scaled to the view, or black when there is none,
 * and adds a red border while the view is focused. attachCamera registers the view as a listener,
 * receiveFrameData keeps only frames for that camera and channel, and deattachCamera removes the
 * registration.
 */
package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Shows the frames of the camera channel it is attached to. Frames arrive on the camera's
 * threads, so they are drawn through postInvalidate.
 */
public class VideoView extends View implements IRegisterIOTCListener {
	private Camera mCamera;
	private int mChannel;
	volatile Bitmap mFrame;
	private boolean mbFocus = false;
	private final Paint mFocusPaint = new Paint();

	public VideoView(Context context, int nSerial) {
		super(context);
		mFocusPaint.setColor(Color.RED);
		mFocusPaint.setStyle(Paint.Style.STROKE);
		mFocusPaint.setStrokeWidth(4);
	}

	/**
	 * A camera attached earlier stays registered here; only deattachCamera unregisters.
	 */
	public void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
		mChannel = avChannel;
		if (camera != null) {
			camera.registerIOTCListener(this);
		}
	}

	public void deattachCamera() {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		mCamera = null;
	}

	/**
	 * The next draw falls back to black.
	 */
	public void ClearDraw() {
		mFrame = null;
		postInvalidate();
	}

	public void SetFocusState(boolean bFocus) {
		mbFocus = bFocus;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The volatile field is read once, so a frame swapped in by a camera thread cannot change
		// between the null check and the draw.
		Bitmap frame = mFrame;
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		} else {
			canvas.drawColor(Color.BLACK);
		}
		if (mbFocus) {
			// The 4-pixel stroke is centred on the view's edge, so about half of it is clipped.
			canvas.drawRect(0, 0, getWidth(), getHeight(), mFocusPaint);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// Several views can be registered on one camera, so both the camera and the channel must
		// match.
		if (camera == mCamera && avChannel == mChannel) {
			mFrame = bmp;
			postInvalidate();
		}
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
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int width, int height) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead,
			int headlen, byte[] data, int dataLen) {
	}
}
