/*
 * Shows the picture bytes held in Camera.bytPic1 in one image view, with a progress bar that
 * counts up in the background. onCreate sets up the views and starts a worker thread that runs
 * mRunnable. Every 2000 ms that thread adds one to count and posts an empty message to mHandler.
 * mHandler then calls refreshUI on the main thread, which redraws the picture and sets the bar to
 * count. onDestroy clears isRunning, so the loop stops after its current wait; the back button and
 * the back key both close the screen.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welvirel.capturecam.R;
import com.tutk.IOTC.Camera;

@SuppressLint("HandlerLeak")
public class DoorbellPictureActivity extends Activity implements View.OnClickListener {
	//button
	private Button btnBack;

	private ImageView img;
	private ProgressBar bar;
	public boolean isFirst=true;
	public byte[][] bytPicArr;
	public ListView listView;
	/**
	 * Written only by the worker thread and read by refreshUI on the main thread; it is the number
	 * of 2-second ticks since the screen opened.
	 */
	private int count=0;
	private boolean isRunning = true;
	private int picId[];
	private ImageView image[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_picture);
		
		btnBack = findViewById(R.id.button1);
		img = findViewById(R.id.imageView1);
		
		btnBack = findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(this);


		bar = findViewById(R.id.progressBar1);
		bar.setIndeterminate(false);
		getIntent().getExtras().getInt("channel");
		bar.setVisibility(View.VISIBLE);
		// With one step per 2000 ms tick, the bar reaches 100 after about 200 s; later values are
		// held at the maximum by ProgressBar.
		bar.setMax(100);
		bar.setProgress(0);
		// The thread holds the activity through mRunnable until isRunning turns false in
		// onDestroy.
		new Thread(mRunnable).start();
	}
	private void initArray(){
		picId=new int[]{R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5,
				R.id.imageView6,R.id.imageView7,R.id.imageView8,R.id.imageView9,R.id.imageView10
				};
		
	    image=new ImageView[10];
		for(int i=0;i<10;i++){
			image[i]=findViewById(picId[i]);
		}
	}
	//监听系统物理键
	@Override 
		public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the press of the back key closes the screen; its release and all other keys go to
		// the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				return false;
			}
		else {
				return super.dispatchKeyEvent(event);
			}
		};

	/**
	 * 利用byte[]数据，转成Bitmap
	 * @param bis byte[]数据
	 * **/
	private void displayImage(byte[] bis){
		// decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null) then
		// leaves the view empty.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bis,0,bis.length);
		img.setImageBitmap(bitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}

	@Override
	public void onClick(View v) {
		if(v.equals(btnBack)){
			finish(); 
		}
	}
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass waits 2000 ms, adds one to count and posts one empty message; an interrupt
			// only cuts the current wait short, and the loop goes on until onDestroy.
			while (isRunning) {
				try {
					Thread.sleep(2000);
					count=count+1;
				
					DoorbellPictureActivity.this.mHandler.sendMessage(DoorbellPictureActivity.this.mHandler
							.obtainMessage()); // 向Handler发送消息,更新UI
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
		}
	};
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views that the worker thread must not touch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DoorbellPictureActivity.this.refreshUI();
		}
	};
	//用handler更新UI
    int n=0;
	private void refreshUI() {
	
		// An empty array is skipped, so the last picture shown stays on screen while the bar still
		// moves.
		if(Camera.bytPic1.length!=0){
		displayImage(Camera.bytPic1);
		}

		bar.setProgress(count);
	}
}
