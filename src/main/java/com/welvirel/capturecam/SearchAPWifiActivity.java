/*
 * Lists nearby access points whose SSID contains "SYCAM". A tap joins the chosen one as an open
 * network and starts a ticker thread. On each tick, once Wi-Fi is connected, the ticker runs a LAN
 * search and either takes the camera for the found UID from CameraList or creates, connects and
 * records a new one. Back on the UI thread, refreshUI opens FirstSetWifiActivity with that UID and
 * UUID. th names the one live ticker, haveStart and mCamera mark success, and isPressed with
 * countBar gives up after eight ticks without a connection.
 */
package com.welvirel.capturecam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.st_LanSearchInfo;
import com.galnedor.P2PCam264.DatabaseManager;
import com.galnedor.P2PCam264.DeviceInfo;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class SearchAPWifiActivity extends Activity implements
		OnItemClickListener, IRegisterIOTCListener {

	private static final String TAG = "WIFIActivity";

	private Context context;
	private ListView listView;
	private ScanResult myScanResult;
	private List<ScanResult> listResult;
	private WifiManager wifiManager = null;
	/**
	 * Filtered SSIDs in list order, so row position p maps to strWifiName[p]; rebuilt by every
	 * getData call.
	 */
	private String[] strWifiName;
	private ProgressBar bar;
	private ImageButton btnPre;
	private ImageButton btnRefresh;
	private Thread th;
	/**
	 * Caps both the number of scan results examined and the size of strWifiName; since matches
	 * never outnumber examined results, the array cannot overflow.
	 */
	private int allowLength = 20;
	private MyCamera mCamera;
	/**
	 * Null until searchDevice runs; with several devices found it ends on the last one.
	 */
	private String UID = null;
	/**
	 * Set once a camera is found; it ends the ticker loop and keeps refreshUI from opening the
	 * next screen twice.
	 */
	private boolean haveStart = false;
	/**
	 * Ticks counted since a selection while the connect-and-find check has not passed; see
	 * refreshUI.
	 */
	private int countBar = 0;
	private boolean isPressed = false;
	private List<Map<String, Object>> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_apwifi);
		context = this;
		btnPre = findViewById(R.id.btnPre_ap);
		btnRefresh = findViewById(R.id.btnRefresh_ap);
		bar = findViewById(R.id.progressBar1);
		bar.setVisibility(View.INVISIBLE);
		listView = findViewById(R.id.listView1_ap);
		// 开启wifi
		if(openWiFi(context, true)){
			openWiFi(context, true);
		}
		// 断开wifi
		disconnectWifi();
		// the list follows each scan that finishes
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// 开始扫描
		wifiManager.startScan();
		// 加载数据
		data = getData();
		// 设置适配器
		adapter = new MyAdapter(this);
		// getData lists whatever results the system holds at this moment; scanReceiver replaces
		// them once the started scan finishes.
		listView.setAdapter(adapter);
		// 监听
		listView.setOnItemClickListener(this);
		// Created but not started; onItemClick replaces it with a started thread, and the ticker
		// only runs while th names it.
		th = new Thread(mRunnable);
		btnPre.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnPre.setBackgroundResource(R.drawable.back_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnPre.setBackgroundResource(R.drawable.back_up);
					// FirstStartActivity reads the stored flag again, and Next never wrote it, so
					// the guide page reappears.
					Intent intent = new Intent(SearchAPWifiActivity.this,
							FirstStartActivity.class);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
		btnRefresh.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnRefresh.setBackgroundResource(R.drawable.refresh_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnRefresh.setBackgroundResource(R.drawable.refresh_up);
					// getData runs right after startScan and shows the current results; the fresh
					// ones arrive through scanReceiver.
					wifiManager.startScan();
					data = getData();
					// 更新数据
					adapter = new MyAdapter(SearchAPWifiActivity.this);
					listView.setAdapter(adapter);
				}
				return false;
			}
		});
	}

	// 增加摄像头
	public void addCamera() {
		// Called from the ticker thread, so init and the blocking LAN search stay off the UI
		// thread.
		MyCamera.init();
		searchDevice();
	}

	// 搜索设备
	public void searchDevice() {
		// A null or empty result finds nothing and leaves mCamera null, so the ticker tries again
		// next second.
		st_LanSearchInfo[] arrResp = Camera.SearchLAN();
		if (arrResp != null) {
			if (arrResp != null && arrResp.length > 0) {
				for (st_LanSearchInfo resp : arrResp) {
					// trim drops leading and trailing characters up to U+0020, which includes
					// trailing NULs.
					UID = new String(resp.UID).trim();
					connectPort();
				}
			}
		}
	}

	// 连接端口
	public void connectPort() {
		// 通过识别的UID连接到对应端口
		String defaultGuest = "admin";
		String defaultPsd = "888888";
		// A camera that CameraList holds already, found twice or searched again, is used again.
		for (MyCamera camera : DeviceListActivity.CameraList) {
			if (camera.getUID().equals(UID)) {
				mCamera = camera;
				return;
			}
		}

		// A new camera is named "Camera", given the default account and connected and started at
		// once.
		mCamera = new MyCamera("Camera", UID, defaultGuest, defaultPsd);
		mCamera.connect(UID);
		mCamera.start(0, defaultGuest, defaultPsd);
		// CameraList gets each new camera. The database row, the registration and the DeviceList
		// entry only follow when isNewDevice(UID) returns true.
		DeviceListActivity.CameraList.add(mCamera);
		//把摄像头添加到数据库中
		DatabaseManager databasemanager = new DatabaseManager(this);
		if(databasemanager.isNewDevice(UID)){
			// The returned row id becomes the DeviceInfo id, tying the list entry to its database
			// row.
			long id = databasemanager.addDevice(
					"Camera",
					UID,
					"",
					"",
					defaultGuest, 
					defaultPsd, 
					3, 
					0);
			DeviceInfo deviceInfo = new DeviceInfo(
					id,
					mCamera.getUUID(),
					"Camera",
					UID, 
					defaultGuest,
					defaultPsd, 
					"",
					0,
					0,
					null);
			sendRegister(UID); 
			DeviceListActivity.DeviceList.add(deviceInfo);
		}
	}

	// 发送注册消息
	private void sendRegister(String uid) {
		String view_acc = "admin";
		String view_pwd = "888888";
		// The listener is registered before the requests go out; receiveIOCtrlData below has an
		// empty body, so replies delivered there are dropped.
		mCamera.registerIOTCListener(this);
		mCamera.connect(uid);
		mCamera.start(0, view_acc, view_pwd);
		// Each request goes on channel 0, its message type paired with the matching request body
		// from AVIOCTRLDEFs.
		mCamera.sendIOCtrl(0,
				816,
				AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		mCamera.sendIOCtrl(0,
				808,
				AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		Log.e("aaa", "==============GetSupportStreamReq10");
		mCamera.sendIOCtrl(0,
				810,
				AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
	}

	// 断开wifi连接
	public void disconnectWifi() {
		// Also sets the field that onCreate's startScan call depends on.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(isWifiConnected()){
			wifiManager.disconnect();
		}
	}

	/**
	 * Reads the outer data field on every call, so a new adapter is set after each getData to show
	 * the new rows.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater = null;

		public MyAdapter(Context context) {
			this.mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// data must be non-null before setAdapter; onCreate loads it first.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its ViewHolder in its tag, so inflation and findViewById happen
			// once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_searchap,
						null);
				holder.title = convertView
						.findViewById(R.id.textView1_ap);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row map holds only a "title" key with the SSID.
			holder.title.setText((String) data.get(position).get("title"));
			holder.title.setTextColor(Color.BLACK);
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView title;
	}

	private ViewHolder holder = null;
	private List<Map<String, Object>> data = null;
	public MyAdapter adapter;

	// Scan results come some time after startScan; each finished scan lists them anew.
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so this runs on the main thread and can touch the list
			// view directly.
			data = getData();
			adapter = new MyAdapter(SearchAPWifiActivity.this);
			listView.setAdapter(adapter);
		}
	};

	// 扫描周边的无线wifi网络
	private List<Map<String, Object>> getData() {
		// Each call also turns Wi-Fi on and reassigns the wifiManager field.
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		// The previous list is emptied before a new one is built, so the old list is never reused.
		if (list != null) {
			list.clear();
		}
		list = new ArrayList<Map<String, Object>>();
		// 利用WifiManager类得到周边热点的ScanResult列表
		listResult = wifiManager.getScanResults();
		strWifiName = null;
		strWifiName = new String[allowLength];
		// 过滤掉wifi名称不含“SYCAM”的无效wifi
		int j = 0;
		if (listResult != null) {
			// Only the first 20 results are examined. Example: results [A, SYCAM_1, B, SYCAM_2]
			// give two rows, with strWifiName[0] = SYCAM_1 and strWifiName[1] = SYCAM_2, so
			// tapping row 1 joins SYCAM_2.
			for (int i = 0; i < listResult.size() && i < allowLength; i++) {
				myScanResult = listResult.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// The match is case-sensitive and may occur anywhere in the SSID.
				if (myScanResult.SSID.contains("SYCAM")) {
					strWifiName[j] = myScanResult.SSID + "";
					map.put("title", myScanResult.SSID + "");
					j++;
					list.add(map);
				}
			}
		} else {
			// 当前区域内没有wifi网络可用
			Log.i(TAG, "当前区域没有可用的无线wifi网络");
		}
		return list;
	}

	// 打开无线wifi开关
	private boolean openWiFi(Context context, boolean enabled) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Returns whether the enable request was accepted, not whether Wi-Fi is on yet.
		return wm.setWifiEnabled(enabled);
	}

	// 连接到指定的wifi网络
	private void connectToWifi(String wifiSSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// WifiConfiguration expects a plain-text SSID inside double quotes.
		config.SSID = "\"" + wifiSSID + "\"";
		// an open network with no key
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.wepTxKeyIndex = 0;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// enableNetwork with true tries this network and disables the other configured ones;
		// addNetwork returns -1 when the configuration is rejected.
		int wcgId = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(wcgId, true);
	}

	// 捕获wifi状态---wifi是否处于连接状态
	public boolean isWifiConnected(){
		ConnectivityManager cm  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only CONNECTED counts, so a network still CONNECTING reads as not connected.
		NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if(wifi == NetworkInfo.State.CONNECTED){
			return true;
		}else{
			return false;
		}
	}
	
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// Ticks once a second until haveStart is set or th no longer names this thread. The
			// LAN search blocks, so it runs here and not on the UI thread.
			while (!haveStart) {
				// refreshUI, onItemClick and onDestroy all change th, and any thread that no
				// longer matches leaves at its next check.
				if (th == Thread.currentThread()) {
					try {
						Thread.sleep(1000);
						// The search repeats each second until a camera is found, but never before
						// Wi-Fi is connected.
						if (mCamera == null && isWifiConnected()) {
							addCamera();
						}
						// The empty message only wakes refreshUI on the main thread, where this
						// handler was created.
						mHandler.sendMessage(mHandler.obtainMessage());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshUI();
		}
	};

	// 刷新UI界面
	private void refreshUI() {
		// The else branch runs when Wi-Fi is not connected, a camera was already found, or th is
		// null.
		if (isWifiConnected() && !haveStart && th != null) {
			// mCamera stays null until the ticker's LAN search has found a device, so without a
			// result the check repeats on the next tick.
			if (mCamera != null) {
				// 隐藏进度条
				haveStart = true;
				th = null;
				bar.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(SearchAPWifiActivity.this,
						FirstSetWifiActivity.class);
				intent.putExtra("dev_uid", UID);
				intent.putExtra("dev_uuid", mCamera.getUUID());
				startActivity(intent);
				finish();
			}
		} else {
			// Trace: a tap at 0 s sets isPressed; ticks at 1 to 8 s without a connection bring
			// countBar to 8, so the toast shows after about eight seconds and the counter resets.
			if (isPressed) {
				countBar++;
			}
			if (countBar >= 8) {
				if(!isWifiConnected()){
					//连接超时
					Toast.makeText(SearchAPWifiActivity.this,
							getText(R.string.connstus_connection_failed).toString(),
							Toast.LENGTH_SHORT).show();
					bar.setVisibility(View.INVISIBLE);
					isPressed = false;
					countBar = 0;
				}
			}
		}
	}

	// wifi连接按钮
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each selection starts a fresh ticker, which ends the earlier one, and timeout; position
		// indexes strWifiName, which matches the filtered list.
		th = null;
		th = new Thread(mRunnable);
		th.start();
		countBar = 0;
		isPressed = true;
		bar.setVisibility(View.VISIBLE);
		// 连接到制定的wifi网络
		connectToWifi(strWifiName[position]);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a closed screen keeps no ticker, camera listener or scan receiver
		th = null;
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		// Pairs with the registration in onCreate.
		unregisterReceiver(scanReceiver);
	}

	/**
	 * The frame, session, channel and IO-control callbacks all have empty bodies; the interface is
	 * implemented so this activity can be passed to registerIOTCListener.
	 */
	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framehead, int headlen, byte[] data, int dataLen) {

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveRGBData(Camera Camera, int avChannel, byte[] RGBData,
			int width, int height) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {

	}
}
