/*
 * Plays a local recorded file named by the intent's "file_path" extra. onCreate binds the views,
 * resets the display, builds a callback and then opens and starts a FilePlayer decoder. The
 * decoder hands each frame to the SingleMonitor and reports total time, progress and play end
 * through that same callback, which posts seek bar and time label updates to the UI thread. One
 * click listener drives stop, speed, play/pause and mute, all acting on the shared
 * mFilePlayHandle, where zero means no decoder is open. StopPlay, also run from onDestroy, closes
 * the decoder and clears the play and pause flags.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.capturecam.R;

@SuppressLint("DefaultLocale")
public class LocalPlaybackActivity extends Activity {
	private static final String TAG = "LocalPlaybackActivity";
	SingleMonitor mSingleMonitor;
	public TextView mtvTime;
	public ImageView mImgPlay;
	public TextView mtvSpeed;
	
	public ImageView mImgStop;
	public ImageView mImgSpeedUp;
	public ImageView mImgSpeedDown;
	public ImageView mImgCapture;
	public ImageView mImgSound;
	
	/**
	 * Handle returned by AVOpenFileDecoder. Zero means nothing is open, and the player calls below
	 * check it or reset it to zero.
	 */
	public int mFilePlayHandle =  0;
	/**
	 * Playback rate shown as "<n>X". The speed buttons only move it among -2, 1 and 2.
	 */
	public  int mSpeed = 1;	
	public  SeekBar mSeekBar;
	public  boolean mTracking = false;
	/**
	 * Total reported by the callback with nType 1. It becomes the seek bar maximum and the divisor
	 * for seeking, so zero means the length is not yet known.
	 */
	public  int mTotalValues;
	public  int mCurrentValues;
	public View.OnClickListener mOnClickListener;
	public boolean mbMute = false;
	/**
	 * True from StartPlay until StopPlay. It decides whether the play button starts a fresh
	 * playback or toggles pause.
	 */
	public boolean mbPlay = false;
	public boolean mbPause = false;
	
	FilePlaybackInterface mInterface;
	FilePlayer mFilePlayer;
	String mPlaybackFileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mPlaybackFileName = intent.getExtras().getString("file_path");
		Log.v(TAG,"PathFileName =" + mPlaybackFileName);
		
		setContentView(R.layout.localplayback);

		FindViews();
		InitContent();

		// Built before StartPlay because StartPlay registers it with the player. nType picks the
		// meaning of nValues, and the frame is written to the monitor on every call whatever the
		// type.
		mInterface = new FilePlaybackInterface() {
			@Override
			public void FilePlaybackCallback(int nChannel, byte[] data,
					int width, int height, int nType, int nValues) {
				mSingleMonitor.WriteIn(data, width, height);
				
				// Seek Bar
				if(nType == 1) { // Total time
					mTotalValues = nValues;				
					// View.post queues the view change on the UI thread rather than running it in
					// the calling thread.
					mSeekBar.post(new Runnable() {	 
                        public void run() {
                        	mSeekBar.setMax(mTotalValues);
                        }
                    });	
				}
				else if(nType == 2){ // Progress time
					mCurrentValues = nValues;
					mSeekBar.post(new Runnable() {	 
                        public void run() {
                        	mSeekBar.setProgress(mCurrentValues);
                        	// Progress is treated as seconds, so 75 shows as "01:15".
                        	String tvProgress = String.format("%02d:%02d", mCurrentValues/60, mCurrentValues%60);
                        	mtvTime.setText(tvProgress);
                        }
                    });	
				}
				else if(nType == 3) { // Play end
					mSeekBar.post(new Runnable() {	 
                        public void run() {
                        	mSeekBar.setProgress(0);
                        	mtvTime.setText("00:00");
                        }
                    });	

				}
				
			}

		};
		StartPlay();
	}
	
	
	public void FindViews() {
		mSingleMonitor = findViewById(R.id.local_playback_video);
		
		mSeekBar = findViewById(R.id.local_playback_progressbar);
		
		mtvTime = findViewById(R.id.local_playback_progress_text);
		mtvSpeed = findViewById(R.id.local_playback_playrate_text);
		
		mImgPlay = findViewById(R.id.local_playback_controlbar_play);
		mImgStop = findViewById(R.id.local_playback_controlbar_stop);
		mImgSpeedUp = findViewById(R.id.local_playback_controlbar_speedup);
		mImgSpeedDown = findViewById(R.id.local_playback_controlbar_speeddown);
		mImgCapture = findViewById(R.id.local_playback_controlbar_capture);
		mImgSound = findViewById(R.id.local_playback_controlbar_sound);
		
		// Only releasing the thumb acts; progress changes and touch start are ignored.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 public void onProgressChanged(SeekBar seekBar, int progress,
		                boolean fromUser) {
			 }  
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    	
		    }
		    // Seeks as a percentage of the total. For example, progress 30 of 120 gives 30*100/120
		    // = 25. The seek is skipped while the total is 0, which avoids dividing by zero.
		    public void onStopTrackingTouch(SeekBar seekBar) {
				int nValues  = seekBar.getProgress();
				// Seek position is passed as a percentage of the total
	    		if(mTotalValues!= 0)
	    		mFilePlayer.AVFileSeekPos(mFilePlayHandle, (nValues*100)/mTotalValues);
		    }
		});	
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String szText ="";

				Log.v(TAG,"[onClick]v.getId() =" + v.getId());
				Log.v(TAG,"R.id.local_playback_controlbar_stop = "+R.id.local_playback_controlbar_stop);
				Log.v(TAG,"R.id.local_playback_controlbar_play = "+R.id.local_playback_controlbar_play);
				Log.v(TAG,"R.id.local_playback_controlbar_speedup = "+R.id.local_playback_controlbar_speedup);
				Log.v(TAG,"R.id.local_playback_controlbar_speeddown = "+ R.id.local_playback_controlbar_speeddown);
				Log.v(TAG,"R.id.local_playback_controlbar_sound = "+R.id.local_playback_controlbar_sound);
				
				
				switch(v.getId())
				{


					
				case R.id.local_playback_controlbar_stop:
					StopPlay();
					
					break;
				case R.id.local_playback_controlbar_speedup: // Speed Up
					{
						// -2 goes to 1, 1 goes to 2, and 2 stays at 2. The label updates even when
						// no decoder is open.
						switch(mSpeed)
						{
						case 1:
							mSpeed = 2;
							break;
						case -2:
							mSpeed = 1;
							break;
						}
						szText = String.format("%dX", mSpeed);
						mtvSpeed.setText(szText);
						if(mFilePlayer != null && mFilePlayHandle != 0)
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
					}
					break;
				case R.id.local_playback_controlbar_speeddown: // Speed Down
					{	


						// Mirrors speed up: 2 goes to 1, 1 goes to -2, and -2 stays at -2.
						switch(mSpeed)
						{
						case 1:
							mSpeed = -2;
							break;
						case 2:
							mSpeed = 1;
							break;
						}
						szText = String.format("%dX", mSpeed);
						mtvSpeed.setText(szText);	
						if(mFilePlayer != null && mFilePlayHandle != 0)
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
					}
					break;

				case R.id.local_playback_controlbar_play: // Play or Pause
					{
						if(mbPlay == false) {
							mImgPlay.setImageResource(R.drawable.pause);
							StartPlay();
						}
						else {
							
							// While playing, each press flips the pause state. bState 1 pauses and
							// 0 resumes. Pausing also resets the label to 1X.
							mbPause = !mbPause;
							int bState;
					    	if(mbPause) {
								mImgPlay.setImageResource(R.drawable.play);	      		
								bState = 1;
								mSpeed = 1;
								szText = String.format("%dX", mSpeed);
								mtvSpeed.setText(szText);
								mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);							
							}
							else {
								mImgPlay.setImageResource(R.drawable.pause);	
								bState = 0;
							}
					    	// In both directions the rate is set back to 1 right after the pause
					    	// call.
					    	if(mFilePlayer != null && mFilePlayHandle != 0) { 
					    		mSpeed = 1; 
					    		mFilePlayer.AVFilePause(mFilePlayHandle, bState); 
					    		mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
					    	}
						}
						
					}

					break;	
				case R.id.local_playback_controlbar_sound: // Play Mute
					{
						int nMute;
						// nMute 1 silences and 0 restores sound. The flag and icon still flip when
						// no decoder is open, so the state is kept only on screen.
						if(mbMute) {
							mbMute = false;			
							mImgSound.setImageResource(R.drawable.speaker_on);	
							nMute = 0;							
						}
						else 
						{
							mbMute = true;
							mImgSound.setImageResource(R.drawable.speaker_off);
							nMute = 1;
						}
						if(mFilePlayer != null && mFilePlayHandle != 0)
							mFilePlayer.AVFileSetMute(mFilePlayHandle, nMute);
					}
					break;

				default:
					break;
				}
				
			}
		};
		
		mImgPlay.setOnClickListener(mOnClickListener);
		mImgSpeedUp.setOnClickListener(mOnClickListener);
		mImgSpeedDown.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		
		mImgSound.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Puts the progress, time and speed displays in their starting state before any playback
	 * report arrives.
	 */
	public void InitContent() {
		mSeekBar.setProgress(0);
    	mtvTime.setText("00:00");
		mtvSpeed.setText("1X");
	}
	
	/**
	 * Reuses one FilePlayer. Any open handle is closed before a new decoder is opened, and the
	 * callback is registered before AVStartFilePlay so the first reports reach it.
	 */
	public void StartPlay() {
		if(mFilePlayer == null) {
			mFilePlayer = new FilePlayer();
		}
		
		if(mFilePlayHandle != 0) {
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
		mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName.getBytes());
		mFilePlayer.SetFilePlaybackInterface(mInterface);
		mFilePlayer.AVStartFilePlay(mFilePlayHandle);
		mbPlay = true;
		mImgPlay.setImageResource(R.drawable.pause);
	}
	
	/**
	 * Stops and then closes the decoder only while a handle is open. Zeroing the handle turns a
	 * second call, such as onDestroy after the stop button, into a no-op for the player.
	 */
	public void StopPlay() {
		if(mFilePlayHandle != 0) {
			mFilePlayer.AVStopFilePlay(mFilePlayHandle);
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
		mbPlay = false;
		mbPause = false;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopPlay();
    }

  



}
