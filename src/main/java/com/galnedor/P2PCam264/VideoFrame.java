/*
 * A video tile built as a FrameLayout that stacks four children, built once by LoadViews from each
 * constructor: a VideoView monitor, a centred add icon, a hidden progress spinner and a hidden
 * record indicator in the bottom-right corner. The Set methods switch these overlays and record
 * the state in public flags. SetBusyState(false) reads mbPlay, so the play state set earlier
 * decides whether the add icon comes back. Recording starts a background ticker thread whose
 * messages reach a Handler, so the indicator is toggled on the Handler's thread.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welvirel.capturecam.R;

@SuppressLint("HandlerLeak")
public class VideoFrame extends FrameLayout {
	public VideoView mMonitor;
	public ImageView mImgAdd;
	public ProgressBar mProgressBar;
	public ImageView mImgRec;
	private Context context;
	public Context mContext;
	private Paint mPaint;
	/**
	 * Passed to the VideoView in LoadViews, so it must be set before LoadViews runs.
	 */
	public int mSerial = 0;
	public boolean mbFocus = false;
	public boolean mbMax = false;
	public boolean mbPlay = false;
	/**
	 * Names the one ticker thread allowed to keep running; any other thread running mRunnable
	 * leaves at its next check.
	 */
	private Thread thRecord;
	/**
	 * Read by both the ticker loop and refreshUI.
	 */
	private boolean isRecording = false;
	public VideoFrame(Context context, int nSerial) {
		super(context);
		this.context = context;
		mContext = context;
		mSerial = nSerial;
		mPaint = new Paint();
	    mPaint.setAntiAlias( true );
	    mPaint.setColor( Color.RED );
	    mPaint.setStyle( Paint.Style.STROKE );
	    mPaint.setStrokeWidth( 2 );
	    // Called last because LoadViews reads mContext and mSerial.
	    LoadViews();
	}
	public VideoFrame(Context context, AttributeSet attrs, int nSerial) {
		super(context, attrs);
		mContext = context;
		mSerial = nSerial;
		mPaint = new Paint();
	    mPaint.setAntiAlias( true );
	    mPaint.setColor( Color.RED );
	    mPaint.setStyle( Paint.Style.STROKE );
	    mPaint.setStrokeWidth( 2 );
	    LoadViews();
	}
	public VideoFrame(Context context, AttributeSet attrs, int defStyle, int nSerial) {
		super(context, attrs, defStyle);
		mContext = context;
		mSerial = nSerial;
		mPaint = new Paint();
	    mPaint.setAntiAlias( true );
	    mPaint.setColor( Color.RED );
	    mPaint.setStyle( Paint.Style.STROKE );
	    mPaint.setStrokeWidth( 2 );
	    LoadViews();
	}
	/**
	 * FrameLayout draws children in the order they are added, so the monitor is at the bottom and
	 * the record indicator is on top.
	 */
	public void LoadViews() {
		FrameLayout.LayoutParams paramsA = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		paramsA.gravity = Gravity.CENTER;
		mMonitor = new VideoView(mContext, mSerial);
	    this.addView(mMonitor, paramsA);
	    FrameLayout.LayoutParams paramsB = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    paramsB.gravity = Gravity.CENTER;
	    mImgAdd = new ImageView(mContext);
	    mImgAdd.setImageResource(R.drawable.add_normal);
	    // The icon starts out clickable until SetFocusState first sets it.
	    mImgAdd.setClickable(true);
	    this.addView(mImgAdd, paramsB);
	    
	    FrameLayout.LayoutParams paramsC = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    paramsC.gravity = Gravity.CENTER;
	    mProgressBar = new ProgressBar(mContext);
	    this.addView(mProgressBar, paramsC);
	    // The spinner stays hidden until SetBusyState(true).
	    mProgressBar.setVisibility(View.INVISIBLE);
	    
	    FrameLayout.LayoutParams paramsD = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    paramsD.gravity = Gravity.RIGHT | Gravity.BOTTOM;
	    mImgRec = new ImageView(mContext);
	    mImgRec.setImageResource(R.drawable.controlbar_record_start);
	    mImgRec.setVisibility(View.INVISIBLE);
	    this.addView(mImgRec, paramsD);
	  }
	/**
	 * In focus the tile is transparent and shows the clicked, clickable icon. Out of focus it is
	 * grey (120, 120, 120) with the normal icon, which cannot be clicked. The state is then passed
	 * on to the monitor.
	 */
	public void SetFocusState(boolean bFocus){
		mbFocus = bFocus;
		if (mbFocus) {
			this.setBackgroundColor(Color.TRANSPARENT);
			mImgAdd.setImageResource(R.drawable.add_clicked);
			mImgAdd.setClickable(true);
		}
		else {
			this.setBackgroundColor(Color.rgb(120, 120, 120));
			mImgAdd.setImageResource(R.drawable.add_normal);
			mImgAdd.setClickable(false);
		}
		this.invalidate();
		mMonitor.SetFocusState(bFocus);
	}
	public void SetPlayState(boolean bPlay){
		mbPlay = bPlay;
		// The monitor is cleared on both start and stop of play.
		mMonitor.ClearDraw();
		if (mbPlay) {
			// View.post queues the visibility change on the UI thread, so this path can be reached
			// from another thread.
			mImgAdd.post(new Runnable() {
				@Override
				public void run() {
					mImgAdd.setVisibility(View.INVISIBLE);
				}
			});
		}
		else {
			mImgAdd.post(new Runnable() {
				@Override
				public void run() {
					mImgAdd.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	public void SetRecState(boolean bRec){
		Log.v("testRecord", "----------------"+bRec);
		if(bRec){
			isRecording = true;
			startRecord();
		}
		else{
			// Clearing both fields makes the ticker leave at its next check. If a tick message
			// still arrives, refreshUI sees isRecording false and hides the indicator.
			thRecord = null;
			isRecording = false;
		}
	}
	// Ticks once per second while recording so the record indicator blinks
	private Runnable mRunnable = new Runnable() {
		 
		public void run() {
			while(true){
				try { 
					// Checked before sleeping, so a stop or a newer ticker is noticed at most one
					// sleep after it happens.
					if(thRecord!=Thread.currentThread() || !isRecording)break;
					Thread.sleep(1000);
					// The Handler was created with no Looper argument, so this message is handled
					// on the thread that built the view.
					mHandler.sendMessage(mHandler.obtainMessage());
					
				} catch (Exception e) {
					// An interrupted sleep is only logged; the loop then checks again whether it
					// should stop.
					e.printStackTrace();
				}

			}
		}
	};
	private Handler mHandler = new Handler() { 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshUI();
		}
	};
	
	/**
	 * The indicator follows the parity of whole seconds since the epoch: n = 40 shows it and n =
	 * 41 hides it, so it blinks on a two-second cycle.
	 */
	private void refreshUI() {
		if(!isRecording){
			mImgRec.setVisibility(View.INVISIBLE);
		}else{
			int n = (int) (System.currentTimeMillis()/1000);
			if(n%2==0){
				mImgRec.setVisibility(View.VISIBLE);
				mImgRec.setBackgroundResource(R.drawable.controlbar_record_start);
			}else if(n%2==1){
				mImgRec.setVisibility(View.INVISIBLE);
			}
		}
	}
	public void startRecord() {
		// Each call starts a new ticker thread. One still running from an earlier start leaves at
		// its next check, since thRecord names only the newest.
		thRecord = null;
		thRecord = new Thread(mRunnable);
		thRecord.start();
	}
	
	/**
	 * Busy hides the add icon behind the spinner. When not busy, the icon returns only if no video
	 * is playing.
	 */
	public void SetBusyState(boolean bBusy){
		if (bBusy) {
			mProgressBar.setVisibility(View.VISIBLE);
			mImgAdd.setVisibility(View.INVISIBLE);
		}
		else {
			mProgressBar.setVisibility(View.INVISIBLE);
			if (!mbPlay) {
				mImgAdd.setVisibility(View.VISIBLE);
			}
		}
	}
	public void SetMax(boolean bMax){
		mbMax = bMax;
		// postInvalidate asks for a redraw and may be called off the UI thread.
		postInvalidate();
	}
	public VideoView GetMonitor(){
		return mMonitor;
	}
}
