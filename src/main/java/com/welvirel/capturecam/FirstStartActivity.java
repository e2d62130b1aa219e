/*
 * Shows either a guide page or, when a previous run stored 0 under "isFirst", a short
 * connection-success screen that hands over to MainActivity. On the timed path a worker thread
 * sleeps one second per loop, raises count and posts message 0x11 to a handler built on the main
 * thread, whose refreshUI leaves once count passes 2. isRunning is shared by the worker and the UI
 * thread: clearing it ends the worker loop and makes later ticks do nothing. On the guide path,
 * Skip stores 0 and opens ConnectSucceedActivity, and Next opens SearchAPWifiActivity without
 * storing anything.
 */
package com.welvirel.capturecam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;

import com.galnedor.P2PCam264.MainActivity;

/**
 * Handlers here are created on the main thread, so refreshUI runs on the UI thread even though the
 * ticks come from a worker thread.
 */
@SuppressLint("HandlerLeak")
public class FirstStartActivity extends Activity {

	/**
	 * 1 selects the guide page; any other stored value selects the timed screen.
	 */
	private int firstRun;
	private SharedPreferences preference;
	private Thread th;
	/**
	 * Written only by the worker thread and read by refreshUI on the UI thread.
	 */
	private int count = 0;
	private boolean isRunning = true;
	private ImageButton btnNext;
	private ImageButton btnSkip;

	/**
	 * Worker ticks once a second and posts 0x11 for each tick; it ends once refreshUI or onDestroy
	 * clears isRunning.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(1000);
					count++;
					handler.sendEmptyMessage(0x11);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x11:
				refreshUI();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		// With no stored value the default 1 applies, so a fresh install sees the guide.
		firstRun = preference.getInt("isFirst", 1);
		if (firstRun != 1) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_connect_succeed);
			th = new Thread(mRunnable);
			th.start();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// 引导页
			setContentView(R.layout.activity_first_start);
			btnNext = findViewById(R.id.button1);
			btnSkip = findViewById(R.id.button2);

			// 下一步按钮（跳转到search_wifiActivity）
			btnNext.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						btnNext.setBackgroundResource(R.drawable.nextstep_down);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						btnNext.setBackgroundResource(R.drawable.nextstep_up);
						// Next leaves the stored value alone; in this class only Skip and
						// refreshUI write the flag.
						Intent intent = new Intent(FirstStartActivity.this,
								SearchAPWifiActivity.class);

						startActivity(intent);
						finish();
					}
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling still runs.
					return false;
				}
			});
			// 跳过按钮（跳转到ConnectSucceedActivity）
			btnSkip.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						btnSkip.setBackgroundResource(R.drawable.exit_down);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						btnSkip.setBackgroundResource(R.drawable.exit_up);
						SharedPreferences.Editor edit = preference.edit();
						edit.putInt("isFirst", 0);
						// commit writes synchronously, so the value is stored before this activity
						// finishes.
						edit.commit();

						Intent intent=new Intent(FirstStartActivity.this,ConnectSucceedActivity.class);
						intent.putExtra("name", "_wifi_name_");
						intent.putExtra("password", "psd");
						startActivity(intent);
						finish();
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed before the timer ran out opens nothing: the worker stops after its
		// current sleep, and a tick already queued does nothing.
		isRunning = false;
	}

	// 计时超过2秒后跳转到MainActivity
	private void refreshUI() {
		if (isRunning) {
			// Trace: ticks raise count to 1, 2 and then 3, and only the third passes the check,
			// about three seconds after onCreate.
			if (count > 2) {
				th = null;
				// Cleared before leaving, so a tick still queued does nothing and the worker's
				// loop ends.
				isRunning = false;
				SharedPreferences.Editor edit = preference.edit();
				edit.putInt("isFirst", 0);
				edit.commit();
				Intent intent = new Intent(FirstStartActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
