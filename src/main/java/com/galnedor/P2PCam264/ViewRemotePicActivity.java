/*
 * Shows one picture for a recorded camera event and lets the user save it locally or ask the
 * camera to delete it. onCreate reads the event time and device IDs from the intent, finds the
 * matching camera in DeviceListActivity.CameraList, registers as its listener and sends the view
 * request. A poller thread wakes every two seconds and, through mHandler, makes refreshUI check
 * the static Camera.bytPic1. The first non-empty buffer is decoded, shown and copied to bytPic,
 * and the thread field is cleared so the poller stops. The download and delete buttons both
 * require bytPic to be set.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvirel.capturecam.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ViewRemotePicActivity extends Activity 
		implements View.OnClickListener,IRegisterIOTCListener{
	private ImageView img;
	private ProgressBar bar;
	private ImageButton btnDown;
	private ImageButton btnBack;
	private ImageButton btnDel;
	// Set only in refreshUI and never reset. Null means no picture has arrived yet.
	private byte[] bytPic;
	// Also serves as the poller's stop flag: the loop runs only while this field is non-null.
	private Thread thread;
	// Raised once per poll and used as the progress value, so the bar reaches its maximum of 100
	// after 50 polls, about 100 seconds.
	private int count = 0;
	int n = 0;
	public boolean isFirst = true;
	// Set only after a successful write, and then blocks any repeat download.
	private boolean haveSaved = false;
	// The raw event time is parsed into an STimeDay for the view request but sent as is for the
	// delete request.
	private byte[] mEvtTime2;
	private MyCamera mCamera;
	public int mCameraChannel;
	public String mDevUUID;
	public String mDevUID;

	
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_view_remote_pic);
			btnDown = findViewById(R.id.button_down);
			btnBack = findViewById(R.id.button_back);
			btnDel = findViewById(R.id.button_del);
			btnDown.setOnClickListener(this);
			btnBack.setOnClickListener(this);
			btnDel.setOnClickListener(this);
			
			img = findViewById(R.id.imageView1_remotepic);
			bar = findViewById(R.id.progressBar1_pic);
			bar.setIndeterminate(false);
			
			// This expects extras holding a dev_uuid. If no camera matches, mCamera stays null and
			// no request is sent, but the poller still starts.
			Bundle bundle = this.getIntent().getExtras();
			mEvtTime2 = bundle.getByteArray("event_time2");
			mDevUUID = bundle.getString("dev_uuid");
			mDevUID = bundle.getString("dev_uid");
			for (MyCamera camera : DeviceListActivity.CameraList) {
				if (mDevUUID.equalsIgnoreCase(camera.getUUID())) {
					mCamera = camera;
					mCamera.registerIOTCListener(this);
					mCamera.resetEventCount();
					reqViewPic(new AVIOCTRLDEFs.STimeDay(mEvtTime2));
					break;
				}
			}
			
			bar.setVisibility(View.VISIBLE);
			bar.setMax(100);
			bar.setProgress(0);
			thread = new Thread(mRunnable);
			thread.start();
			
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// A Back key press stops the poller by clearing thread and closes the screen instead of
		// passing the event on.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			thread = null;
			finish();			
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void displayImage(byte[] b) {
		Log.v("viewRemotePic", "b.length = "+b.length);
		// decodeByteArray returns null for data it cannot decode, which leaves the view without an
		// image.
		img.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
	}

	private void refreshUI() {
		if (Camera.bytPic1 != null) {
			// isFirst makes the copy and display happen once. Later ticks only move the bar, and
			// only while bytPic1 is non-null.
			if (Camera.bytPic1.length != 0 && isFirst) {
				bytPic = Camera.bytPic1;
				displayImage(Camera.bytPic1);
				bar.setVisibility(View.INVISIBLE);
				isFirst = false;
				
				thread = null;
			
			}
			bar.setProgress(count);
		}
	}

	// Polls every two seconds until the picture has arrived
	private Runnable mRunnable = new Runnable() {

		public void run() {
			while (true) {
				try {
					if (thread == null)
						break;
					// The stop check comes before the sleep, so one more message can follow the
					// clearing of thread. refreshUI then changes nothing but the bar.
					Thread.sleep(2000);
					count++;
					mHandler.sendMessage(mHandler.obtainMessage());

				} catch (InterruptedException e) {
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
	// Uses the same IO control type and session 0 as sendDelReq. The two differ in the value
	// passed (16 here, 17 there) and in the time being re-serialized here.
	public void reqViewPic(AVIOCTRLDEFs.STimeDay evtTime) {
		mCamera.sendIOCtrl(
				0,
				0xFF00050A,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
						16, 0, evtTime.toByteArray()));
		Log.v("TAG--", "send");
	}
	public void saveToFile(){
		Log.v("TAG--", "strUID= "+mDevUID); 
        // The folder is built from the external storage root and the device UID, and mkdirs
        // creates any missing parents.
        String filePath = Environment.getExternalStorageDirectory()+"/SYcam/downloadpic/"+mDevUID;
        Log.v("TAG--", "filePath  == "+filePath); 
        // HH is the 24-hour clock, so 02:05:09 and 14:05:09 on one day give two names.
        SimpleDateFormat sdf  = new  SimpleDateFormat("yyyyMMdd_HHmmss" );
        String str  = sdf.format(new Date());
        File f = new File(filePath);
        String picName = "SY_"+str;
        Log.v("TAG--","picName  == "+ picName);
        try {
        	if(!f.exists())f.mkdirs();
        	File mFile = new File(f, picName+".jpg");
        	OutputStream out = new FileOutputStream(mFile);
        	// The inner finally closes the stream even when the write fails. That IOException then
        	// reaches the outer catch, so haveSaved stays false and the failure toast is shown.
        	try {
        		out.write(bytPic);
        		out.flush();
        	} finally {
        		out.close();
        	}
        	Log.v("TAG--","图片保存成功！");
        	haveSaved = true;
        }catch (FileNotFoundException e) {
        	Log.v("TAG--", "FileNotFoundException");
        	e.printStackTrace();
        } catch (IOException e) {
        	Log.v("TAG--", "Exception");
        	e.printStackTrace();
        }
        Toast.makeText(this, getText(haveSaved ? R.string.txtDownloadSuccess : R.string.txtDownloadFailed),
				Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onClick(View view) {
		// haveSaved is set only inside saveToFile, which runs only when bytPic is non-null. So the
		// case with haveSaved true and bytPic null never arises.
		if (view.equals(btnDown)) {
			if (!haveSaved && bytPic!=null) saveToFile();
			else if (haveSaved && bytPic!=null) Toast.makeText(this, getText(R.string.txtNotRepeatDownload),
					Toast.LENGTH_SHORT).show();
			else if (!haveSaved && bytPic==null) Toast.makeText(this, getText(R.string.txtDownloadFailed),
					Toast.LENGTH_SHORT).show();
		}
		else if (view.equals(btnBack)) {
			thread = null;
			finish();
		}
		else if (view.equals(btnDel)) {
			if (bytPic==null) 
				Toast.makeText(this, getText(R.string.txtDeleteFail),
						Toast.LENGTH_SHORT).show();
			else {
				// The caller gets RESULT_OK and the screen closes right after sending, without
				// waiting for any reply.
				sendDelReq();
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	private void sendDelReq(){
		mCamera.sendIOCtrl(
				0,
				0xFF00050A,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
						17, 0, mEvtTime2));
		// This toast reports that the request was sent, not that the camera confirmed it.
		Toast.makeText(this, getText(R.string.txtDeleteSucc),
				Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the shared camera keeps no listener of a closed screen
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
	}
	// The frame, session and channel callbacks are not used by this screen.
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {	}
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {	}
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) { }
	// Replies queued by receiveIOCtrlData end here, and this handler only passes them to the base
	// class.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Only events from this screen's camera are forwarded. The reply type goes in what, and
		// the channel and payload go in the Bundle.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framedata, int length, byte[] info, int infolen) {}
	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgbData, int width,
			int height) {
	}
	
	

}
