/*
 * Builds four VideoFrame cells and lays a chosen number of them out in a grid of rows. Each cell
 * gets three handlers: a tap that focuses it, an add image that opens DeviceSelectActivity for the
 * focused cell, and a fling detector that sends a PTZ move through RealPlayActivity.PtzControl.
 * SetActivity must run before any gesture, because the handlers call into that activity. LoadViews
 * must run before SetInitMode or the getters, which index mFrames.
 */
package com.galnedor.P2PCam264;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The live view's video frames in a grid. A tap focuses a frame, a tap on the focused frame's add
 * image picks a camera for it, and a fling turns the frame's camera.
 */
public class VideoContainer extends LinearLayout {
	// PTZ directions of the camera protocol
	private static final int PTZ_UP = 1;
	private static final int PTZ_DOWN = 2;
	private static final int PTZ_LEFT = 3;
	private static final int PTZ_RIGHT = 6;
	private static final int PTZ_SPEED = 8;

	private RealPlayActivity mActivity;
	private final List<VideoFrame> mFrames = new ArrayList<VideoFrame>();
	/**
	 * Index of the focused cell; only SetFocus writes it.
	 */
	private volatile int mFocusChannel = 0;

	public VideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void SetActivity(RealPlayActivity activity) {
		mActivity = activity;
	}

	public void LoadViews() {
		for (int i = 0; i < 4; i++) {
			// Final copy for the listeners, so each listener reports its own cell index.
			final int view_number = i;
			final VideoFrame frame = new VideoFrame(getContext(), i);
			final GestureDetector detector = new GestureDetector(getContext(),
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
								float velocityY) {
							// Without the down event there is no start point to measure the swipe
							// from.
							if (e1 == null) {
								return false;
							}
							float dx = e2.getX() - e1.getX();
							float dy = e2.getY() - e1.getY();
							int direction;
							// The longer axis wins. A swipe from (100,200) to (100,100) has dx 0
							// and dy -100, so it sends PTZ_UP.
							if (Math.abs(dx) > Math.abs(dy)) {
								direction = dx > 0 ? PTZ_RIGHT : PTZ_LEFT;
							} else {
								direction = dy > 0 ? PTZ_DOWN : PTZ_UP;
							}
							mActivity.PtzControl(view_number, direction, PTZ_SPEED);
							return true;
						}
					});
			frame.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					detector.onTouchEvent(event);
					// Returning false leaves the touch unconsumed, so the frame's click listener
					// still receives taps.
					return false;
				}
			});
			frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetFocus(view_number);
				}
			});
			frame.mImgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On an unfocused cell the add image does nothing; the cell must be tapped
					// first.
					if (frame.mbFocus) {
						Intent intent = new Intent(mActivity, DeviceSelectActivity.class);
						intent.putExtra("view_number", view_number);
						// The picker receives the cell index as view_number, so its result can
						// name the cell to fill.
						mActivity.startActivityForResult(intent, 0);
					}
				}
			});
			mFrames.add(frame);
		}
		SetFocus(0);
	}

	/** Lays the first nMode frames out in rows, as many to a row as there are rows. */
	public void SetInitMode(int nMode) {
		removeAllViews();
		// With nMode 4 this gives 2 columns, that is two rows of two. With nMode 1 there is one
		// full-size cell.
		int columns = (int) Math.ceil(Math.sqrt(nMode));
		LinearLayout row = null;
		// Stops at the four cells built, whatever nMode asks for.
		for (int i = 0; i < nMode && i < mFrames.size(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
			row.addView(mFrames.get(i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	private void SetFocus(int view_number) {
		mFocusChannel = view_number;
		for (int i = 0; i < mFrames.size(); i++) {
			mFrames.get(i).SetFocusState(i == view_number);
		}
	}

	public int GetFocusChannel() {
		return mFocusChannel;
	}

	public VideoView GetMonitor(int view_number) {
		return mFrames.get(view_number).GetMonitor();
	}

	public void SetPlayState(int view_number, boolean bPlay) {
		mFrames.get(view_number).SetPlayState(bPlay);
	}

	public void SetRecState(int view_number, boolean bRec) {
		mFrames.get(view_number).SetRecState(bRec);
	}
}
