package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the frames of local playback; FilePlayer writes them in as RGB bytes from its own thread.
 */
public class SingleMonitor extends View {
	volatile Bitmap mFrame;

	public SingleMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void WriteIn(byte[] data, int width, int height) {
		// null data carries no picture
		if (data == null) {
			return;
		}
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = Color.rgb(data[i * 3] & 0xFF, data[i * 3 + 1] & 0xFF, data[i * 3 + 2] & 0xFF);
		}
		mFrame = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
