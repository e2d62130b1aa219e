/*
 * Shows up to four camera views on one screen and drives them from a toolbar that acts on the
 * focused view, with one slot per view in the static mInfo array. onActivityResult fills a slot
 * from the chosen device, then runs StartPlay on a new thread; StartPlay connects the camera,
 * registers this activity as its listener and starts a polling thread. The listener callbacks
 * either update slot fields or post messages to the handler, which runs on the main thread. A
 * message's what value is a session code, an IOCtrl type or one of two local codes, and the
 * handler applies it to the status texts and view states. StopPlay undoes StartPlay and nulls the
 * slot, so later messages for that view are dropped; Tmp_Info keeps the last temperature and
 * record state per view for refreshRecordState to redraw.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.capturecam.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.global.MYGlobalYXX;
import com.galnedor.P2PCamLive.backService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class RealPlayActivity extends Activity implements IRegisterIOTCListener {
	private final String TAG = "RealPlayActivity";
	// These share the msg.what space with session result codes and IOCtrl message types.
	private static final int STS_SNAPSHOT_SCANNED = 98;
	// Posted by receiveFrameInfo for the focused view only, with no view_number in the bundle, so
	// the handler shows that view's stream figures.
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

	public View mRealPlay;
	public LayoutInflater mLayoutInflater;

	public LinearLayout mVideoInfo;
	public LinearLayout mControlBar;
	public VideoContainer mVideoContainer;

	private TextView txtConnectionStatus, txtConnectionMode, txtResolution,
			txtFrameRate, txtBitRate, txtOnlineNumber;
	private TextView txtTemperature;
	private TextView txtTemperatureHua;
	private TextView txtRecState;
	private ImageView mImgRecord, mImgCapture, mImgSound, mImgStop;

	public FrameLayout mTitlebar;
	// Starts true, so no view plays sound until the sound button is pressed; FindViews sets the
	// matching off icon.
	private boolean mbMute = true;
	// Stays -1 until an 817 reply sets it from offset 40 of the payload; until then checkSDCard
	// takes the < 50 branch and refuses to record.
	public static int SDCardTotalSize = -1;
	public static boolean[] isRecording;

	public View.OnClickListener mOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(this);
		mRealPlay = mLayoutInflater.inflate(R.layout.realplay, null);
		setContentView(mRealPlay);
		// A new four-entry array is made on each create, one entry per view slot.
		isRecording = new boolean[4];
		FindViews();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops audio and video for every used slot but keeps the slot and its session, so
		// onResume can reattach and listen again.
		for( int i = 0; i < 4; i ++ ){
			if(mInfo[i] != null){
				if (mInfo[i].mCamera != null) {
					mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
					mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
					// Clearing the flag here is what lets OpenSound in onResume call
					// startListening again instead of skipping it.
					mInfo[i].mIsListening = false;
					mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);
				}
				VideoView monitor = mVideoContainer.GetMonitor(i);
				monitor.deattachCamera();
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reattaches and restarts video, then sound on the focused view unless muted.
		for( int i = 0; i < 4; i ++ ){
			if(mInfo[i] != null){
				
				VideoView monitor = mVideoContainer.GetMonitor(i);
				monitor.attachCamera(mInfo[i].mCamera, mInfo[i].mSelectedChannel);
				
				if (mInfo[i].mCamera != null) {
					mInfo[i].mCamera.startShow(mInfo[i].mSelectedChannel);
				}
					
			}
		}
		// Does nothing while mbMute is true; otherwise only the focused view is unmuted.
		OpenSound(mVideoContainer.GetFocusChannel());
	}

	public void FindViews() {
		mVideoContainer = mRealPlay.findViewById(R.id.realplaymonitorcontainer);
		if (mVideoContainer != null) {
			mVideoContainer.SetActivity(this);
			mVideoContainer.LoadViews();
			// Must run after SetActivity and LoadViews, because the container is given this
			// activity and its views before its mode is set.
			mVideoContainer.SetInitMode(4);
		}

		mTitlebar = findViewById(R.id.realplay_title);
		mVideoInfo = findViewById(R.id.pnlCameraInfo);
		mControlBar = findViewById(R.id.realplayvideocontrol);

		txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
		txtConnectionMode = findViewById(R.id.txtConnectionMode);
		txtResolution = findViewById(R.id.txtResolution);
		txtFrameRate = findViewById(R.id.txtFrameRate);
		txtBitRate = findViewById(R.id.txtBitRate);
		txtOnlineNumber = findViewById(R.id.txtOnlineNumber);
		txtTemperature = findViewById(R.id.txtTemperature);
        txtTemperatureHua = findViewById(R.id.txtTemperatureHua);
        txtRecState = findViewById(R.id.txtRecState);
		mImgRecord = findViewById(R.id.realplay_toolbar_record);
		mImgCapture = findViewById(R.id.realplay_toolbar_capture);
		mImgStop = findViewById(R.id.realplay_toolbar_stop);
		mImgSound = findViewById(R.id.realplay_toolbar_sound);
		mImgSound.setImageResource(R.drawable.controlbar_speak_off);
		
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// A second press while the focused view records asks for confirmation before
				// stopping; the first press starts recording only if the SD card check passes.
				case R.id.realplay_toolbar_record: {
					int view_number = mVideoContainer.GetFocusChannel();
					if (mInfo[view_number] != null && mInfo[view_number].bPlay) {
						if (mInfo[view_number].bRecordState) {
							showRecordDialog(view_number);
						} else {
							if (checkSDCard()){
								// Sends the remote request first, then sets the local flag;
								// StartRecord changes nothing unless the view is playing.
								sendRecordRequest(4);
								StartRecord(view_number);
							}
						}
					}
				}
					break;

				case R.id.realplay_toolbar_capture: {

					 // Capture needs a slot, a camera and a connected channel for the focused
					 // view; otherwise the press is ignored with no message.
					 int view_number = mVideoContainer.GetFocusChannel();
					 if(mInfo[view_number]!=null
							&& mInfo[view_number].mCamera!=null
							&& mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel)){
						if (MYGlobalYXX.existSDcard()) {
							File rootFolder = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/SYcam/Snapshot/");
							File targetFolder = new File(rootFolder
									.getAbsolutePath()
									+ "/"
									+ mInfo[view_number].mDevUID);
							if (!rootFolder.exists()) {
								rootFolder.mkdirs();
							}
							if (!targetFolder.exists()) {
								targetFolder.mkdir();
							}
							// The file goes to <external storage>/SYcam/Snapshot/<device UID>/,
							// with a name built from the current time and the channel, e.g.
							// channel 0 gives the suffix _CH01.jpg.
							String file = targetFolder.getAbsoluteFile()
									+ "/"
									+ getFileNameWithTime(mInfo[view_number].mSelectedChannel);

							Bitmap frame = null;
							if (mInfo[view_number].mCamera != null) {
								frame = mInfo[view_number].mCamera
										.Snapshot(mInfo[view_number].mSelectedChannel);
							}
							Log.v(TAG, "capture----1");
	
							if (frame != null) {
								if (saveImage(file, frame)) {
									Log.v(TAG, "capture----2");
									Message msg = handler.obtainMessage();
									msg.what = STS_SNAPSHOT_SCANNED;
									handler.sendMessage(msg);
									Log.v(TAG, "capture----4");
									// Leaves the switch, so the failure toast below is shown only
									// when Snapshot returned null or saveImage failed.
									break;
								}
							}
							Toast.makeText(
									RealPlayActivity.this,
									RealPlayActivity.this
											.getText(R.string.tips_snapshot_failed),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									RealPlayActivity.this,
									getText(R.string.tips_no_sdcard).toString(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
					break;

				case R.id.realplay_toolbar_stop: {
					int view_number = mVideoContainer.GetFocusChannel();
					if (mInfo[view_number] != null) {
						try {
							// The record flag and icon are cleared before StopPlay, so StopPlay
							// does not call StopRecord again.
							mInfo[view_number].bRecordState = false;
							mVideoContainer
									.SetRecState(view_number, false);
							StopPlay(view_number);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
					break;

				case R.id.realplay_toolbar_sound:
					if (mbMute) {
						mbMute = false;
						mImgSound
								.setImageResource(R.drawable.controlbar_speak_on);
						
						// Unmuting starts listening on the focused view and mutes the other
						// playing views.
						OpenSound(mVideoContainer.GetFocusChannel());
					} else {
						mbMute = true;
						mImgSound
								.setImageResource(R.drawable.controlbar_speak_off);
						
						// Muting stops listening on all four slots; CloseSound skips slots that
						// are empty, not playing or not listening.
						for (int i = 0; i < 4; i++) {
							CloseSound(i);
						}
					}
					break;
				default:
					break;
				}

			}
		};
		mImgRecord.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);

	}

	// Builds a 12-byte little-endian body: channel 1 in bytes 0–3, the type in bytes 4–7 and four
	// zero bytes in 8–11. With type 4 the body is 01 00 00 00 04 00 00 00 00 00 00 00. The request
	// goes through the focused view's camera whatever that view's selected channel is. Callers use
	// 4, the same value that the record-state report maps to the manualrecord text.
	public void sendRecordRequest(int type) {
		int view_number = mVideoContainer.GetFocusChannel();
		byte[] result = new byte[12];
		int channel = 1;
		int recordType = type;
		byte[] reserved = new byte[4];

		byte[] nchannel = Packet.intToByteArray_Little(channel);
		byte[] nrecordType = Packet.intToByteArray_Little(recordType);

		System.arraycopy(nchannel, 0, result, 0, 4);
		System.arraycopy(nrecordType, 0, result, 4, 4);
		System.arraycopy(reserved, 0, result, 8, 4);
		// remote record request on channel 0
		mInfo[view_number].mCamera.sendIOCtrl(0, 784, result);

	}

	// The OK button sends the same remote request as the record button and then clears the local
	// record flag and icon for view_number; Cancel only closes the dialog.
	public void showRecordDialog(final int view_number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(com.tutk.IOTC.R.string.app_name);
		builder.setMessage(getText(R.string.tips_exit_recording).toString());
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendRecordRequest(4);
						StopRecord(view_number);
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// Returns true only when SDCardTotalSize is 50 or more. Zero shows the no-card toast; any
	// other value below 50, including the initial -1, shows the lack-of-space toast.
	public boolean checkSDCard() {
		boolean flag = false;
		if (SDCardTotalSize == 0) {
			Toast.makeText(RealPlayActivity.this,
					getText(R.string.txtSDcardNone), Toast.LENGTH_SHORT).show();
		} else if (SDCardTotalSize < 50) {
			Toast.makeText(RealPlayActivity.this,
					getText(R.string.txtSDcardLack), Toast.LENGTH_SHORT)
					.show();
		} else {
			flag = true;
		}
		return flag;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title bar, info panel and control bar so the video container can
		// take the screen; portrait shows them again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTitlebar.setVisibility(View.GONE);
			mVideoInfo.setVisibility(View.GONE);
			mControlBar.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTitlebar.setVisibility(View.VISIBLE);
			mVideoInfo.setVisibility(View.VISIBLE);
			mControlBar.setVisibility(View.VISIBLE);
		}
		// Makes the container measure again after the surrounding views change visibility.
		mVideoContainer.requestLayout();
	}

	// Needs a filled slot with a camera; an empty slot is ignored. The connect, start and three
	// setup requests are sent only when the session is not yet connected, so a camera already
	// connected through another slot is just shown again. Runs on the thread started by
	// onActivityResult.
	public void StartPlay(int view_number) {
		if (mInfo[view_number] != null && mInfo[view_number].mCamera != null) {
			if (mInfo[view_number].bPlay) {
				StopPlay(view_number);
				mInfo[view_number].bPlay = true;
			}
			VideoView monitor = mVideoContainer.GetMonitor(view_number);
			monitor.attachCamera(mInfo[view_number].mCamera,
					mInfo[view_number].mSelectedChannel);

			// Registering before connect means the first session and channel callbacks already
			// reach this activity.
			mInfo[view_number].mCamera.registerIOTCListener(this);
			if (!mInfo[view_number].mCamera.isSessionConnected()) {
				mInfo[view_number].mCamera
						.connect(mInfo[view_number].mDevUID);
				mInfo[view_number].mCamera.start(
						mInfo[view_number].mSelectedChannel,
						mInfo[view_number].mDevice.View_Account,
						mInfo[view_number].mDevice.View_Password);

				mInfo[view_number]
						.mCamera
						.sendIOCtrl(
								mInfo[view_number].mSelectedChannel,
								808,
								AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
										.parseContent());
				Log.e("aaa","==============GetSupportStreamReq9");
				mInfo[view_number]
						.mCamera
						.sendIOCtrl(
								mInfo[view_number].mSelectedChannel,
								816,
								AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq
										.parseContent());
				mInfo[view_number]
						.mCamera
						.sendIOCtrl(
								mInfo[view_number].mSelectedChannel,
								810,
								AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
										.parseContent());
			}

			mInfo[view_number].mCamera
					.startShow(mInfo[view_number].mSelectedChannel);

			mVideoContainer.SetPlayState(view_number, true);
			mInfo[view_number].bPlay = true;
			// Called after bPlay is set, because OpenSound skips views that are not playing.
			OpenSound(view_number);

			// Any earlier polling thread for this view is told to stop, so only one keeps sending
			// device info requests for it.
			if (mInfo[view_number].mThreadGetTempAndPower != null) {
				mInfo[view_number].mThreadGetTempAndPower.StopThread();
			}
			mInfo[view_number].mThreadGetTempAndPower = new ThreadGetTempAndPower(
					view_number);
			mInfo[view_number].mThreadGetTempAndPower.start();
		    Log.v("refreshUI","[StartPlay] [view_number] ="+view_number + "mInfo[view_number].mCamera ="+mInfo[view_number].mCamera.toString()+"[selectchannel]"+mInfo[view_number].mSelectedChannel);
		}
	}

	// Does nothing unless the slot is playing. Afterwards the slot is null, so the handler drops
	// this view's messages and GetTempAndPower returns false.
	public void StopPlay(int i) {
		if (mInfo[i] != null && mInfo[i].mCamera != null) {
			if (mInfo[i].bPlay) {
				if (mInfo[i].bRecordState) {
					StopRecord(i);
				}
				if (mInfo[i].mThreadGetTempAndPower != null) {
					mInfo[i].mThreadGetTempAndPower.StopThread();
				}
				// Unregistered first so no more callbacks for this camera reach the activity while
				// audio and video are stopped.
				mInfo[i].mCamera.unregisterIOTCListener(this);
				mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
				mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
				mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);

				if (mInfo[i].mIsListening) {
					mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
					mInfo[i].mIsListening = false;
				}
				if (mInfo[i].mIsSpeaking) {
					mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
					mInfo[i].mIsSpeaking = false;
				}

				mInfo[i].bPlay = false;
				// After this only the saved index i is used, since the slot reference is gone.
				mInfo[i] = null;
				mVideoContainer.SetPlayState(i, false);

				VideoView monitor = mVideoContainer.GetMonitor(i);
				monitor.deattachCamera();
			}
		}
	}

	public void StartRecord(int i) {
		if (mInfo[i].bPlay) {
			mInfo[i].bRecordState = true;
			mVideoContainer.SetRecState(i, true);
		}
	}

	public void StopRecord(int i) {
		mInfo[i].bRecordState = false;
		mVideoContainer.SetRecState(i, false);

	}

	// Acts only when unmuted. Each playing slot is set: the view nView starts listening once,
	// guarded by mIsListening, and is unmuted, while every other playing view is muted but keeps
	// listening. Example: slots 0 and 2 playing and nView = 2 gives slot 2 sound and mutes slot 0.
	public void OpenSound(int nView) {
		Log.v("RealPlayActivity", "[opensound] nView =" + nView);
		if (!mbMute) {
			for (int i = 0; i < 4; i++) {
				if (mInfo[i] != null && mInfo[i].mCamera != null) {
					if (mInfo[i].bPlay) {
						if (i == nView) {
							if (!mInfo[i].mIsListening) {
								mInfo[i]
										.mCamera
										.startListening(mInfo[i].mSelectedChannel);
								mInfo[i].mIsListening = true;
							}
							mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel,
									false);
						} else {
							mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel,
									true);
						}

					}

				}
			}
		}
	}

	// Sends the PTZ command with the given command and speed for a playing view. new Handler()
	// needs a Looper on the calling thread, such as the main thread.
	public void PtzControl(int nView, int ptzCommand, int ptzSpeed) {
		if (mInfo[nView] != null && mInfo[nView].mCamera != null) {
			if (mInfo[nView].bPlay) {
				mInfo[nView]
						.mCamera
						.sendIOCtrl(
								mInfo[nView].mSelectedChannel,
								4097,
								AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
										(byte) ptzCommand, (byte) ptzSpeed,
										(byte) 0, (byte) 0, (byte) 0, (byte) 0));

				final int ptzView = nView;
				// stop the movement after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checks the slot again when the delay ends, because StopPlay may have
						// cleared it during the 1500 ms.
						if (mInfo[ptzView] != null && mInfo[ptzView].mCamera != null
								&& mInfo[ptzView].mSelectedChannel >= 0) {
							mInfo[ptzView]
									.mCamera
									.sendIOCtrl(
											mInfo[ptzView].mSelectedChannel,
											4097,
											AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
													(byte) 0,
													(byte) 8, (byte) 0,
													(byte) 0, (byte) 0,
													(byte) 0));
						}
					}
				}, 1500);
			}
		}
	}

	// Returns true after sending the device info request, and false when the slot is empty, has no
	// camera or is not playing; the polling thread stops on false.
	public boolean GetTempAndPower(int nView) {
		if (mInfo[nView] != null && mInfo[nView].mCamera != null) {
			if (mInfo[nView].bPlay) {
				
				mInfo[nView].mCamera.sendIOCtrl(
						mInfo[nView].mSelectedChannel,
						816,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				Log.e("aaa", "+++++++++++++++++=====+++++++++1");
				return true;
				
			}
		}
		return false;
	}

	public void CloseSound(int nView) {
		if (mInfo[nView] != null && mInfo[nView].mCamera != null) {
			if (mInfo[nView].bPlay) {
				if (mInfo[nView].mIsListening) {
					mInfo[nView]
							.mCamera
							.stopListening(mInfo[nView].mSelectedChannel);
					mInfo[nView].mIsListening = false;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			// The result must carry view_number, dev_uid, dev_uuid, conn_status and camera_channel
			// extras.
			Bundle bundle = data.getExtras();
			int view_number = bundle.getInt("view_number");

			// A device already shown in any slot is not opened twice; the toast is shown and
			// nothing changes.
			for (int i = 0; i < 4; i++) {
				if (mInfo[i] != null) {
					Log.v("VideoFrame", i + ":  " + mInfo[i].mDevUID);
					if (mInfo[i].mDevUID.equals(bundle.getString("dev_uid"))) {
						Toast.makeText(this,
								getText(R.string.tips_task_already_exist)
										.toString(), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

			// A view that plays is stopped first, so its camera stops showing; an occupied slot
			// that is not playing is reused and its fields are overwritten.
			StopPlay(view_number);
			if (mInfo[view_number] == null)
				mInfo[view_number] = new Info();
			mInfo[view_number].mDevUID = bundle.getString("dev_uid");
			mInfo[view_number].mDevUUID = bundle.getString("dev_uuid");
			mInfo[view_number].mConnStatus = bundle.getString("conn_status");
			mInfo[view_number].mSelectedChannel = bundle
					.getInt("camera_channel");

			// The camera is matched on UID and UUID, ignoring case. If no match is found, mCamera
			// keeps whatever the slot held, and StartPlay does nothing when that is null.
			for (MyCamera camera : DeviceListActivity.CameraList) {
				if (mInfo[view_number].mDevUID
						.equalsIgnoreCase(camera.getUID())
						&& mInfo[view_number].mDevUUID
								.equalsIgnoreCase(camera.getUUID())) {
					mInfo[view_number].mCamera = camera;
					break;
				}
			}
			// Hands the chosen camera to LiveViewActivity through its static field before starting
			// backService.
			LiveViewActivity.mCamera = mInfo[view_number].mCamera;
			startService(new Intent(this, backService.class));
			for (DeviceInfo dev : DeviceListActivity.DeviceList) {
				if (mInfo[view_number].mDevUID
						.equalsIgnoreCase(dev.UID)
						&& mInfo[view_number].mDevUUID
								.equalsIgnoreCase(dev.UUID)) {
					mInfo[view_number].mDevice = dev;
					break;
				}
			}

			final int startplay_view_number = view_number;
			// StartPlay connects and sends requests, so it runs off the main thread.
			new Thread(new Runnable() {
				public void run() {
					StartPlay(startplay_view_number);
				}
			}).start();

			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			// Session messages carry no avChannel or data, so they read 0 and null here; only
			// IOCtrl messages carry data.
			int avChannel = bundle.getInt("avChannel");
			byte[] data = bundle.getByteArray("data");
			// A session or channel state applies to the view that reported it. Other messages carry
			// no view_number and are applied to the focused view.
			int view_number = bundle.getInt("view_number", mVideoContainer.GetFocusChannel());
			// Messages for a slot that StopPlay has already cleared are dropped.
			if (mInfo[view_number] != null) {
				switch (msg.what) {
				case 1:
			
					// Connecting, which every connect reports: if the session and channel are both
					// still connected, the status text is kept. The view goes on playing.
					if ((mInfo[view_number].mCamera.isSessionConnected() && mInfo[view_number].mCamera
							.isChannelConnected(mInfo[view_number].mSelectedChannel))) {

					} else {
						mInfo[view_number].mConnStatus = getText(
								R.string.connstus_connecting).toString();
					}

					break;
				// Shows "connected" only when the session and the view's channel are both
				// connected; otherwise the text is left as it was.
				case 2:

					if (mInfo[view_number].mCamera.isSessionConnected()
							&& mInfo[view_number].mCamera
									.isChannelConnected(mInfo[view_number].mSelectedChannel)) {
						mInfo[view_number].mConnStatus = getText(
								R.string.connstus_connected).toString();
						if (txtConnectionStatus != null) {
							txtConnectionStatus
									.setText(mInfo[view_number].mConnStatus);
						}
					}

					break;
				case 3:
					mInfo[view_number].mConnStatus = getText(
							R.string.connstus_disconnect).toString();
					Toast.makeText(RealPlayActivity.this,
							getText(R.string.device_outoff_line) + "!",
							Toast.LENGTH_SHORT).show();

					// Clears the slot, so the view stops and later messages for it are dropped.
					StopPlay(view_number);

					break;
				case 4:
					mInfo[view_number].mConnStatus = getText(
							R.string.connstus_unknown_device).toString();
					if (txtConnectionStatus != null) {
						txtConnectionStatus
								.setText(mInfo[view_number].mConnStatus);
					}
					break;
				case 5:
					mInfo[view_number].mConnStatus = getText(
							R.string.connstus_wrong_password).toString();
					if (txtConnectionStatus != null) {
						txtConnectionStatus
								.setText(mInfo[view_number].mConnStatus);
					}
					break;
				case 8:
					mInfo[view_number].mConnStatus = getText(
							R.string.connstus_connection_failed).toString();
					if (txtConnectionStatus != null) {
						txtConnectionStatus
								.setText(mInfo[view_number].mConnStatus);
					}
					break;
				case STS_CHANGE_CHANNEL_STREAMINFO:

					if (txtResolution != null) {

						txtResolution.setText(mInfo[view_number].mVideoWidth
								+ "x" + mInfo[view_number].mVideoHeight);
					}
					if (txtFrameRate != null) {
						txtFrameRate
								.setText(String
										.valueOf(mInfo[view_number].mVideoFPS));
					}
					if (txtBitRate != null) {
						txtBitRate.setText(String
								.valueOf(mInfo[view_number].mVideoBPS)
								+ "Kbps");
					}
					if (txtOnlineNumber != null) {
						txtOnlineNumber.setText(String
								.valueOf(mInfo[view_number].mOnlineNm));
					}
					if (txtConnectionMode != null) {
						txtConnectionMode.setText(getSessionMode(mInfo[view_number].mCamera
								.getSessionMode()));
					}
					break;
				// IOCtrl replies hold a command at offset 0, a result code at offset 4 and the
				// payload from offset 20. m_firstFlag is set even when the result is nonzero,
				// which lets refreshRecordState start redrawing cached values.
				case -16775933: {
					if (Tmp_Info[view_number] == null)
						Tmp_Info[view_number] = new m_Info();
					Tmp_Info[view_number].m_firstFlag = true;
					int nCmd = Packet.byteArrayToInt_Little(data, 0);
					int result_code = Packet.byteArrayToInt_Little(data, 4);
					// receiveIOCtrlData stores the slot index as avChannel and sends no
					// view_number, so view_number is the focused view and this test passes only
					// for replies from the focused view's camera.
					if (result_code == 0 && (avChannel == view_number)) {
						// temperature and power report
						if (nCmd == 268435969) {
							int temperature = Packet
									.byteArrayToInt_Little(data, 20);
							int power = Packet.byteArrayToInt_Little(data, 24);
							Log.v(TAG, "temperature =" + temperature + " power = "
									+ power);
							mInfo[view_number].ntemperature = temperature;
							mInfo[view_number].nPowerLevel = power;	
							
							Tmp_Info[view_number].m_temperature = temperature;
							txtTemperature.setText(Integer
									.toString(mInfo[view_number].ntemperature));
							// Applies 32 + 1.8 × t with 0.5 added before the int cast truncates.
							// For t = 25: (450 + 5) / 10 = 45.5, plus 32 is 77.5, cast to 77.
							int temperatureHua = (int) (32 + (1.8 * mInfo[view_number].ntemperature * 10 + 5) / 10);
                            txtTemperatureHua.setText(Integer.toString(temperatureHua));

						} else if (nCmd == 268435474) {
							// device record state report
                           int nRecState = Packet.byteArrayToInt_Little(data, 20);
                           mInfo[view_number].nIPCRecordState = nRecState;
                           Tmp_Info[view_number].m_IPCRecordState = nRecState;
                           // States 1, 2 and 4 set the record flag and icon on, 0 clears them, and
                           // any other value leaves them unchanged.
                           switch(nRecState)
                           {
                           case 0:
                                txtRecState.setText(R.string.norecord);
                                mInfo[view_number].bRecordState = false;      
                                Tmp_Info[view_number].m_RecordState = false;
								mVideoContainer.SetRecState(view_number,false);
                                break;
                           case 1:
                                txtRecState.setText(R.string.timerrecord);
                                mInfo[view_number].bRecordState = true;
                                Tmp_Info[view_number].m_RecordState = true;
								mVideoContainer.SetRecState(view_number,true);
                                break;
                           case 2:
                                txtRecState.setText(R.string.eventrecord);
                                mInfo[view_number].bRecordState = true;
                                Tmp_Info[view_number].m_RecordState = true;
								mVideoContainer.SetRecState(view_number,true);
                                break;
                           case 4:
                                txtRecState.setText(R.string.manualrecord);
                                mInfo[view_number].bRecordState = true;
                                Tmp_Info[view_number].m_RecordState = true;
								mVideoContainer.SetRecState(view_number,true);
                                break;
                           default:
                                break;
                           }
							
					
						} else if (nCmd == 817) {
							// Same offset as the separate 817 case below.
							SDCardTotalSize = Packet.byteArrayToInt_Little(data, 40);
						}
					}
				}
					break;
				case 817:

					// Offset 40 of the 817 payload is the value checkSDCard compares with 0 and
					// 50.
					SDCardTotalSize = Packet.byteArrayToInt_Little(data,
							40);
					break;

				case STS_SNAPSHOT_SCANNED:
					Toast.makeText(RealPlayActivity.this,
							getText(R.string.tips_snapshot_ok),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				// Runs after every message while that view's slot is in use. So the cached
				// temperature and record state are redrawn even when the message was unrelated.
				refreshRecordState(view_number);
				super.handleMessage(msg);
			}
		}
	};


	// State of one view slot. bPlay gates most actions, mIsListening and mIsSpeaking track audio
	// so stop calls can be skipped, and the video fields are filled by the frame callbacks.
	public class Info {
		private MyCamera mCamera;
		String mDevUID;
		String mDevUUID;
		String mConnStatus = "";
		int mSelectedChannel = 0;
		int ntemperature = 20;
		int nPowerLevel = 100;
		int	nIPCRecordState = 0;
		boolean bRecordState;
		private DeviceInfo mDevice;
		boolean bPlay;
		int mVideoWidth;
		int mVideoHeight;
		int mVideoFPS;
		long mVideoBPS;
		int mOnlineNm;
		
		int mFrameCount;
		int mIncompleteFrameCount;
		private FileOperation mFile;
		private ThreadGetTempAndPower mThreadGetTempAndPower;

		private boolean mIsListening = false;
		private boolean mIsSpeaking = false;

	}
	
	// Last values reported for one view, kept apart from Info. m_firstFlag stays false until that
	// view receives its first IOCtrl reply, and refreshRecordState draws nothing before then.
	public class m_Info {
		
		int m_temperature = 20;
		int	m_IPCRecordState = 0;
		boolean m_RecordState;
		private boolean m_firstFlag = false;
 }
   

	// Both arrays are static and hold four slots indexed by view number, so they outlive a single
	// activity instance.
	public static m_Info[] Tmp_Info = new m_Info[4];
	public static Info[] mInfo = new Info[4];

	// Polls one view: sends a device info request, then sleeps up to 100 one-second steps, about
	// 100 s in all. StopThread ends the wait within about a second, and the thread exits once
	// GetTempAndPower returns false.
	private class ThreadGetTempAndPower extends Thread {
		private boolean mIsRunning = false;
		private Object m_waitForStopConnectThread = new Object();
		private int nView;

		public ThreadGetTempAndPower(int nView) {
			super();
			this.nView = nView;
		}

		public void StopThread() {
			this.mIsRunning = false;
		}

		@Override
		public void run() {
			Log.v(TAG, "[ThreadGetTempAndPower] start");
			mIsRunning = true;

			while (mIsRunning) {
				if (GetTempAndPower(nView)) {
					// Waiting in one-second steps checks mIsRunning between steps instead of
					// blocking for the full interval.
					for (int nCount = 0; nCount < 100 && mIsRunning; ++nCount) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					break;
				}
			}

			super.run();
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// A camera may sit in more than one slot, so each matching slot gets its own message
		// tagged with its view_number.
		for (int i = 0; i < 4; i++) {
			if (mInfo[i] != null) {
				if (mInfo[i].mCamera != null
						&& mInfo[i].mCamera == camera) {
					Bundle bundle = new Bundle();
					bundle.putInt("view_number", i);
					Message msg = handler.obtainMessage();
					msg.what = resultCode;
					msg.setData(bundle);
					handler.sendMessage(msg);
					Log.v(TAG, "resultCode =" + resultCode);
					// The play state is set here as the code arrives, before the handler runs;
					// codes 1 and 2 set playing, and codes 3, 6 and 8 clear it.
					switch (resultCode) {
					case 1:
					case 2:
						mVideoContainer.SetPlayState(i, true);
						break;
					case 3:
						mVideoContainer
								.SetPlayState(i, false);
						break;
					case 6:
						mVideoContainer
								.SetPlayState(i, false);
						break;
					case 8:
						mVideoContainer
								.SetPlayState(i, false);
						break;
					}
				}
			}
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

		for (int i = 0; i < 4; i++) {
			if (mInfo[i] != null) {
				if (mInfo[i].mCamera != null
						&& mInfo[i].mCamera == camera) {
					// Only reports for the channel the slot shows are posted, tagged with both
					// channel and view number.
					if (avChannel == mInfo[i].mSelectedChannel) {
						Bundle bundle = new Bundle();
						bundle.putInt("avChannel", avChannel);
						bundle.putInt("view_number", i);
						Message msg = handler.obtainMessage();
						msg.what = resultCode;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		for (int i = 0; i < 4; i++) {
			if (mInfo[i] != null) {
				if (mInfo[i].mCamera != null
						&& mInfo[i].mCamera == camera) {
					Bundle bundle = new Bundle();
					// The slot index, not the device channel, goes under avChannel; the handler
					// compares it with the focused view number.
					bundle.putInt("avChannel", i);
					bundle.putByteArray("data", data);
					Message msg = handler.obtainMessage();
					msg.setData(bundle);
					msg.what = avIOCtrlMsgType;
					handler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		for (int i = 0; i < 4; i++) {
			if (mInfo[i] != null) {
				if (mInfo[i].mCamera != null
						&& mInfo[i].mCamera == camera) {
					if (avChannel == mInfo[i].mSelectedChannel) {
						// Keeps the last frame size so the handler can show it as the resolution;
						// nothing is posted here, as the text is updated on the next stream-info
						// message.
						if (bmp.getWidth() != mInfo[i].mVideoWidth
								|| bmp.getHeight() != mInfo[i].mVideoHeight) {
							mInfo[i].mVideoWidth = bmp.getWidth();
							mInfo[i].mVideoHeight = bmp.getHeight();
						}
					}
				}
			}
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		for (int i = 0; i < 4; i++) {
			if (mInfo[i] != null) {
				if (mInfo[i].mCamera != null
						&& mInfo[i].mCamera == camera) {
					if (avChannel == mInfo[i].mSelectedChannel) {
						mInfo[i].mVideoFPS = frameRate;
						mInfo[i].mVideoBPS = bitRate;
						mInfo[i].mOnlineNm = onlineNm;

						mInfo[i].mFrameCount = frameCount;
						mInfo[i].mIncompleteFrameCount = incompleteFrameCount;

						// Figures are stored for every matching slot, but only the focused view
						// triggers a redraw of the info panel.
						if (i == mVideoContainer.GetFocusChannel()) {
							Message msg = handler.obtainMessage();
							msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
							handler.sendMessage(msg);
						}
					}
				}
			}
		}
	}

	// Maps 0, 1 and 2 to the P2P, relay and LAN texts; any other mode gets the none text.
	private String getSessionMode(int mode) {
		String result = "";
		if (mode == 0) {
			result = getText(R.string.connmode_p2p).toString();
		} else if (mode == 1) {
			result = getText(R.string.connmode_relay).toString();
		} else if (mode == 2) {
			result = getText(R.string.connmode_lan).toString();
		} else {
			result = getText(R.string.connmode_none).toString();
		}
		return result;
	}
	
// Redraws the cached temperature and record state for a view after every handled message, creating
// its cache entry if missing. Nothing is drawn until that view's first IOCtrl reply has set
// m_firstFlag.
public void refreshRecordState(int view_number )
{
	
	if(Tmp_Info[view_number] ==null)
		Tmp_Info[view_number] = new m_Info();
	// the view may have been released by StopPlay before this refresh
	if(Tmp_Info[view_number].m_firstFlag && mInfo[view_number] != null){
		txtTemperature.setText(Integer.toString(Tmp_Info[view_number].m_temperature ));
		int temperatureHua = (int) (32 + (1.8 * Tmp_Info[view_number].m_temperature * 10 + 5) / 10);
		txtTemperatureHua.setText(Integer.toString(temperatureHua));

	
		switch(Tmp_Info[view_number].m_IPCRecordState)
        {
        // Unlike the other cases, state 0 sets the icon from the cached flag instead of a fixed
        // value.
        case 0:
            txtRecState.setText(R.string.norecord);
            mInfo[view_number].bRecordState = Tmp_Info[view_number].m_RecordState;
			mVideoContainer.SetRecState(view_number,Tmp_Info[view_number].m_RecordState);
            break;
        case 1:
            txtRecState.setText(R.string.timerrecord);
            mInfo[view_number].bRecordState = Tmp_Info[view_number].m_RecordState;
			mVideoContainer.SetRecState(view_number,true);
            break;
        case 2:
            txtRecState.setText(R.string.eventrecord);
            mInfo[view_number].bRecordState = Tmp_Info[view_number].m_RecordState;
			mVideoContainer.SetRecState(view_number,true);
            break;
        case 4:
            txtRecState.setText(R.string.manualrecord);
            mInfo[view_number].bRecordState = Tmp_Info[view_number].m_RecordState;
			mVideoContainer.SetRecState(view_number,true);
     
            break;
        default:
            break;
        }
	}
}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framehead, int headlen, byte[] framebuf, int framelen) {
	}
	
	@Override
	public void receiveRGBData(Camera camera, int avChannel,  byte[] RGBData, int nWidth, int nHeight){
	}

	// Writes the bitmap as a JPEG at quality 90, replacing any file with that name. It returns
	// false for a null or empty name or if writing throws, and only after a good write is the file
	// added to the media store.
	private boolean saveImage(String filename, Bitmap bitmapimage) {
		boolean bErr = false;
		FileOutputStream fileos = null;

		if (filename == null || filename.length() <= 0)
			return false;

		try {
			fileos = new FileOutputStream(filename, false);
			bitmapimage.compress(Bitmap.CompressFormat.JPEG, 90, fileos);
			fileos.flush();
			fileos.close();
		} catch (Exception e) {
			System.out.println("saveImage(.): " + e.getMessage());
			bErr = true;
		} finally {
			if (bErr) {
				if (fileos != null)
					try {
						fileos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				return false;
			}
		}
		addImageGallery(new File(filename));
		return true;
	}

	// Inserts a media store row with the file path and JPEG MIME type so gallery apps can list the
	// snapshot.
	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static String getFileNameWithTime(int nChannel) {
		Calendar c = Calendar.getInstance();

		int mYear = c.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to get months 1 to 12 in the name.
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);

		// Fields are zero-padded to fixed width and the channel is shown from 1, so channel 0 ends
		// in _CH01.jpg.
		String s = String.format(
				"REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg",
				mYear, mMonth, mDay, mHour, mMinute, mSec, nChannel + 1);

		return s;
	}

	 
}
