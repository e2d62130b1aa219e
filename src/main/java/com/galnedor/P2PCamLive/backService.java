/*
 * Background service that attaches to the camera stored in LiveViewActivity.mCamera as an IOTC
 * listener. Each start command reads that static field again and registers on it if it is set.
 * Io-control data from that camera is wrapped in a Message and posted to handler, which only logs
 * replies of type -16775915. Binding is not offered, and onDestroy removes the listener. Every
 * frame, channel and session callback is empty.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.P2PCam264.LiveViewActivity;
import com.galnedor.P2PCam264.MyCamera;

public class backService extends Service implements IRegisterIOTCListener{
	/**
	 * Set only in onStartCommand, so it stays null if no start command has run or
	 * LiveViewActivity.mCamera was null at that time.
	 */
	private MyCamera mCamera;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v("onBind","----------------onBind-------------------");
		// A null binder means clients can only start this service, not bind to it.
		return null;
	}
	@Override
	public void onCreate() {
		Log.v("OnCreate","----------------OnCreate-------------------");
		super.onCreate();
	}

	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startID) {
		Log.v("backService","----------------onStartCommand----------------");
			mCamera=LiveViewActivity.mCamera;
			if(mCamera!=null){
				Log.v("registerIOTCListener","succeed");
				mCamera.registerIOTCListener(this);
			}
		// START_STICKY lets the system recreate the service after it is killed, and onStartCommand
		// then runs again with a null intent. The camera is taken again from the static field, so
		// the intent is never read.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the camera keeps no listener of a stopped service
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		Log.v("onDestroy","onDestroy");
		System.out.println("service is destroy");
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {
	
	}

	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak") 
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -16775915:
				Log.v("backService","--------------receive------------");
				break;
			}
		}
	};
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,int avIOCtrlMsgType, byte[] data) {	
		Log.v("backService","-------------------receiveIOCtrlData----------------------");
		// Only data from the camera this service registered on is forwarded; the check uses
		// identity, not equals.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
	}
}
