package com.welvirel.capturecam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.galnedor.P2PCam264.MainActivity;

/**
 * Tells that the camera is connected, then about three seconds later opens MainActivity.
 */
public class ConnectSucceedActivity extends Activity {
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connect_succeed);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ConnectSucceedActivity.this, MainActivity.class));
				finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closed before the three seconds: MainActivity is not opened
		handler.removeCallbacksAndMessages(null);
	}
}
