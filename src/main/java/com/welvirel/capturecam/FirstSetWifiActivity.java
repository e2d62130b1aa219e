/*
 * Android screen that asks one camera for the Wi-Fi access points it can see, lists them, and
 * sends the SSID picked by the user together with a typed password back to that camera. onCreate
 * finds the camera by UID and UUID, registers for its callbacks and sends a list request; replies
 * reach ioCtrlHandler through receiveIOCtrlData, fill the static m_wifiList and rebuild the rows
 * through init and getData. A row tap opens the password dialog, which sends the set-Wi-Fi
 * request; thirty seconds after its reply the list is asked for again. Two background loops tick
 * every 1 s and 10 s, rebuilding rows and hiding the progress bar, until th or thWifi is set to
 * null or isConnect becomes true.
 */
package com.welvirel.capturecam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.P2PCam264.DeviceInfo;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class FirstSetWifiActivity extends Activity implements
		IRegisterIOTCListener, OnItemClickListener {
	private MyCamera mCamera;
	/**
	 * Static, so it outlives this screen; it is cleared and refilled on each list reply and read
	 * by getData, onItemClick and the dialog.
	 */
	private static List<AVIOCTRLDEFs.SWifiAp> m_wifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	private Thread th;
	private String[] arrSSID;
	/**
	 * Rows the adapter draws; after getData this is the same object as list, and a row's "index"
	 * points back into m_wifiList.
	 */
	private List<Map<String, Object>> data = null;
	private ListView listView;
	private List<Map<String, Object>> list;
	private EditText edtPsd = null;
	private SharedPreferences preference;
	private CheckBox check = null;
	/**
	 * Index into m_wifiList of the AP chosen in the dialog, or -1 before any choice; getData marks
	 * that row.
	 */
	private int position = -1;
	private ProgressBar bar;
	public MyAdapter adapter;
	private Thread thWifi;
	private ViewHolder holder = null;
	private ImageButton btnPre;
	private ImageButton btnRefresh;
	private ImageButton btnNext;
	/**
	 * Static values of the last chosen SSID and typed password, passed on by the Next button when
	 * the phone's Wi-Fi is not connected; both stay null if the dialog was never used.
	 */
	public static String strName = null;
	public static String strPsd = null;
	/**
	 * Number of one-second ticks seen by refreshUI.
	 */
	private int count = 0;
	/**
	 * Set true when leaving by Next; both polling loops test it and stop.
	 */
	private boolean isConnect = false;
	/**
	 * -1 means no set-Wi-Fi request is being waited on; the dialog sets it to 0 and refreshWifi
	 * counts it up.
	 */
	private int barCount = -1;
	@SuppressLint("HandlerLeak")
	private Handler ioCtrlHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			byte[] data = null;
			int nWifiSize = 0;
			int wifiCount = 0;
			byte[] ssid = null;
			int nPos = 0;
			byte mode;
			byte enctype;
			byte signal;
			byte status;
			data = bd.getByteArray("data");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				// The reply starts with a 4-byte little-endian AP count, followed by records of
				// getTotalSize bytes each from offset 4: 32 SSID bytes, then one byte each for
				// mode, encryption type, signal and status.
				wifiCount = Packet.byteArrayToInt_Little(data, 0);
				nWifiSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				m_wifiList.clear();
				// 40 is the 4-byte count plus one 32-byte SSID and its 4 single bytes. A zero
				// count or a shorter reply leaves m_wifiList empty without calling init, so old
				// rows stay shown until the next five-second rebuild.
				if ((wifiCount > 0) && (data.length >= (32 + 4 + 4))) {
					nPos = 4;
					for (int i = 0; i < wifiCount; i++) {
						// Record i starts at i * nWifiSize + 4; for a record size of 36, record 1
						// starts at 40 and needs bytes up to 76, and the loop stops before reading
						// past a truncated reply.
						if (i * nWifiSize + nPos + 32 + 4 > data.length) {
							break;
						}
						ssid = new byte[32];
						System.arraycopy(data, i * nWifiSize + nPos, ssid, 0,
								32);// 名字

						mode = data[i * nWifiSize + nPos + 32];
						enctype = data[i * nWifiSize + nPos + 32 + 1];
						// The doubled plus is a unary plus, so these offsets are SSID start + 34
						// and + 35.
						signal = data[i * nWifiSize + +nPos + 32 + 1 + 1];
						status = data[i * nWifiSize + +nPos + 32 + 1 + 1 + 1];

						m_wifiList.add(new AVIOCTRLDEFs.SWifiAp(ssid, mode,
								enctype, signal, status));
					}
					init();
				}
				break;
			case 837:
				nWifiSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				ssid = new byte[32];
				System.arraycopy(data, 0, ssid, 0, Math.min(data.length, 32));
				break;
			case 839:
				nWifiSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				ssid = new byte[32];
				System.arraycopy(data, 0, ssid, 0, Math.min(data.length, 32));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
				// After the camera answers a set-Wi-Fi request, the AP list is asked for again 30
				// seconds later, and that reply rebuilds the rows through the list case above.
				ioCtrlHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						byte[] byteContent = AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq
								.parseContent();
						mCamera.sendIOCtrl(0,
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
								byteContent);
					}

				}, 30*1000);

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_first_set_wifi);

		btnPre = findViewById(R.id.btnPre_wifi);
		btnRefresh = findViewById(R.id.btnRefresh_wifi);
		btnNext = findViewById(R.id.btnNex_wifi);

		bar = findViewById(R.id.progressBar1_setwifi);
		bar.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		// Both extras are required; they pick the camera out of DeviceListActivity.CameraList.
		String uuid = extras.getString("dev_uuid");
		String uid = extras.getString("dev_uid");
		Log.v("devUID",uid);
		Log.v("devUUID",uuid);
		listView = findViewById(R.id.listView_wifi);
		listView.setOnItemClickListener(this);

		for (MyCamera camera : DeviceListActivity.CameraList) {
			Log.v("camera.getUID",camera.getUID());
			Log.v("camera.getUUID",camera.getUUID());
			// Both IDs are compared ignoring case; the first match becomes mCamera and receives
			// callbacks, and with no match no request is ever sent.
			if (uuid.equalsIgnoreCase(camera.getUUID())
					&& uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo dev : DeviceListActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(dev.UUID)
					&& uid.equalsIgnoreCase(dev.UID)) {
				break;
			}
		}
		if (mCamera != null) {
			sendWifiRequest();
		}
		// The one-second ticker starts at once; thWifi is only created here and started later by
		// the dialog's connect button.
		th = new Thread(mRunnable);
		th.start();

		thWifi = new Thread(mWifiRunnable);
		btnPre.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnPre.setBackgroundResource(R.drawable.back_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnPre.setBackgroundResource(R.drawable.back_up);
					// Nulling the fields ends both loops at their next check, since each loop
					// tests its own field.
					th = null;// 重置为空的
					thWifi = null;
					Intent intent = new Intent(FirstSetWifiActivity.this,
							SearchAPWifiActivity.class);
					startActivity(intent);
					FirstSetWifiActivity.this.finish();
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

					bar.setVisibility(View.GONE);
					// Rows are redrawn at once from the current m_wifiList, then a fresh list is
					// asked for and its reply redraws them again.
					init();
					sendWifiRequest();

				}
				return false;
			}
		});
		btnNext.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnNext.setBackgroundResource(R.drawable.nextstep_down);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnNext.setBackgroundResource(R.drawable.nextstep_up);
					
					// With the phone on Wi-Fi, isFirst is reset to 0 and both branches start
					// ConnectSucceedActivity with the same fixed extras; otherwise the last
					// dialog's SSID and password are passed.
					if (isWifiConnected() == true) {
						th = null;// 重置为空的
						thWifi = null;
						isConnect = true;
						preference = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
						int isFirst = preference.getInt("isFirst", 0);// 读取内部存储的数据isFirst
						Editor editor = preference.edit();// 获取编辑器
						editor.putInt("isFirst", 0);// 吧取到的数据保存到内部存储中 先做一次覆盖
						editor.commit();// 提交保存的数据
						if (isFirst == 1) {
							Intent intent = new Intent(
									FirstSetWifiActivity.this,
									ConnectSucceedActivity.class);
							intent.putExtra("name", "_wifi_name_");
							intent.putExtra("password", "psd");
							startActivity(intent);
							FirstSetWifiActivity.this.finish();
						} else {
							Intent intent = new Intent(
									FirstSetWifiActivity.this,
									ConnectSucceedActivity.class);
							intent.putExtra("name", "_wifi_name_");
							intent.putExtra("password", "psd");
							startActivity(intent);
							FirstSetWifiActivity.this.finish();
						}
					} else {

						th = null;// 重置为空的
						thWifi = null;
						isConnect = true;

						Intent intent = new Intent(FirstSetWifiActivity.this,
								ConnectSucceedActivity.class);
						intent.putExtra("name", strName);
						intent.putExtra("password", strPsd);
						startActivity(intent);
						FirstSetWifiActivity.this.finish();
					}

				}
				return false;
			}
		});
	}

	private void sendWifiRequest() {
		if (mCamera != null) {
			Log.v("UID",mCamera.getUID());
			Log.v("UUID",mCamera.getUUID());
			mCamera.sendIOCtrl(0,
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		}
	}

	/**
	 * Reads bytes up to the first zero, each byte becoming one char with no charset decoding; a
	 * 32-byte SSID with no zero byte is used whole.
	 */
	private static String getString(byte[] data) {
		StringBuilder sBuilder = new StringBuilder();
		for (int n = 0; n < data.length; n++) {
			if (data[n] == 0) {
				break;
			} else {
				sBuilder.append((char) data[n]);
			}
		}
		return sBuilder.toString();
	}

	/**
	 * A new adapter is set on each call, so the list view redraws from the data that getData has
	 * just rebuilt.
	 */
	public void init() {
		data = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);

	}

	private List<Map<String, Object>> getData() {
		// arrSSID keeps one entry per AP in m_wifiList order, including APs whose rows are left
		// out below.
		arrSSID = new String[m_wifiList.size()];
		for (int i = 0; i < m_wifiList.size(); i++) {
			arrSSID[i] = getString(m_wifiList.get(i).ssid);
		}
		if (list != null)
			list.clear();
		list = new ArrayList<Map<String, Object>>();
		if (m_wifiList.size() != 0) {
			int levelIcons[] = { R.drawable.wifi_level_0, R.drawable.wifi_level_1,
					R.drawable.wifi_level_2, R.drawable.wifi_level_3 };

			for (int i = 0; i < m_wifiList.size(); i++) {
				AVIOCTRLDEFs.SWifiAp cWifiAp = m_wifiList.get(i);

				Map<String, Object> map = new HashMap<String, Object>();
				int level = cWifiAp.signal;
				String status = getSecurity(cWifiAp);
				map.put("title", "" + arrSSID[i]);// 添加列表标题
				map.put("index", i);
				// The AP chosen in the dialog is marked with the power-on icon while the phone's
				// Wi-Fi is not connected; a toast is shown and both loops end, so no further
				// periodic rebuilds happen.
				if (i == position && position != -1
						&& isWifiConnected() == false) {
					Toast.makeText(
							this,
							getText(R.string.toastSettingwifiSucc).toString(),
							Toast.LENGTH_LONG).show();
					th = null;// 重置为空的
					thWifi = null;
					bar.setVisibility(View.INVISIBLE);
					map.put("imgWifiPower", R.drawable.wifipower_on);
					map.put("status", "" + status);
					
				} else {
					map.put("imgWifiPower", R.drawable.wifipower_off);
					map.put("status", "" + status);
				}
				// Signal 80 gives level 3, 70 gives 2, 58 gives 1, and 55 or less gives 0.
				if (level > 75) {
					map.put("img", levelIcons[3]);
				} else if (level > 60) {
					map.put("img", levelIcons[2]);
				} else if (level > 55) {
					map.put("img", levelIcons[1]);
				} else {
					map.put("img", levelIcons[0]);
				}
				// Rows for SSIDs containing this text are left out, so row indices in list can
				// differ from indices in m_wifiList and arrSSID; each row keeps its own under
				// "index".
				String strCameraMark = "SYCAM";// 获取的wifi名称不能包含的字符串
				boolean isCameraNetwork = arrSSID[i].contains(strCameraMark);
				if (!isCameraNetwork) {
					list.add(map);
				}
			}
		} else {
			Log.i("FirstSetWifiActivity", "当前区域没有可用的无线wifi网络");
		}

		return list;
	}

	/**
	 * Only the CONNECTED state counts; connecting, suspended and every other state give false.
	 */
	public boolean isWifiConnected() {
		boolean connect = true;

		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State state = wifiInfo.getState();

		switch (state) {
		case CONNECTED:
			connect = true;
			break;
		case DISCONNECTED:
			connect = false;
			break;
		default:
			connect = false;
			break;
		}
		return connect;
	}

	/**
	 * Maps the camera's encryption code to the label shown in the row's status text; codes other
	 * than 0 to 6 give "Unknown".
	 */
	public String getSecurity(AVIOCTRLDEFs.SWifiAp wifiAp) {
		String security = null;

		if (wifiAp.enctype == 0) {
			security = "Invalid";
		} else if (wifiAp.enctype == 1) {
			security = "None";
		} else if (wifiAp.enctype == 2) {
			security = "WEP";
		} else if (wifiAp.enctype == 6) {
			security = "WPA2 AES";
		} else if (wifiAp.enctype == 5) {
			security = "WPA2 TKIP";
		} else if (wifiAp.enctype == 4) {
			security = "WPA AES";
		} else if (wifiAp.enctype == 3) {
			security = "WPA TKIP";
		} else {
			security = "Unknown";
		}

		return security;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a closed screen keeps no polling loop and no camera listener
		th = null;
		thWifi = null;
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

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

		// Callbacks from other cameras are dropped. The payload goes to ioCtrlHandler so that
		// parsing and list updates run on that handler's thread.
		if (mCamera == camera) {
			Bundle bd = new Bundle();
			// Only "data" is read by the handler.
			bd.putInt("avChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			ioCtrlHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth,
			int nHeight) {

	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] btFrameData, int nLen, byte[] btConnectionInfoBuffer,
			int nConnectionInfoSize) {

	}

	/**
	 * show() does not wait for the user, so the returned value is whatever strPsd held before this
	 * call, not the password typed in this dialog.
	 */
	public String showPasswordDialog(int index) {

		position = index;
		LayoutInflater factory = getLayoutInflater();// 创建对话框
		View view = factory.inflate(R.layout.check_psd,
				findViewById(R.id.check_layout));// 获取密码
		edtPsd = view.findViewById(R.id.editText1_check);// 密码输入框
		check = view.findViewById(R.id.checkBox1_check);// 多选框
		check.setTextColor(Color.WHITE);
		// The field starts as a hidden text password.
		edtPsd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);

		new AlertDialog.Builder(this)
				.setView(view)
				.setMessage(R.string.inputpsd)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton(R.string.connect,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								strPsd = edtPsd.getText().toString();
								// A reply may have emptied the list since the row was shown: then
								// there is no AP and nothing is sent.
								final AVIOCTRLDEFs.SWifiAp cWifiAp = position < m_wifiList.size()
										? m_wifiList.get(position) : null;
								// barCount 0 starts progress tracking in refreshWifi, and a new
								// 10-second loop is started even when nothing ends up being sent.
								barCount = 0;
								thWifi = null;
								thWifi = new Thread(mWifiRunnable);
								thWifi.start();

								if (mCamera != null && cWifiAp != null) {
									// Passwords shorter than 4 bytes are not sent and the bar
									// stays hidden; otherwise the raw SSID bytes, password bytes
									// in the default charset, and the AP's mode and encryption
									// type go out on channel 0.
									if (strPsd.getBytes().length >= 4) {
										bar.setVisibility(View.VISIBLE);
										mCamera.sendIOCtrl(
												0,
												AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
												AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq
														.parseContent(
																cWifiAp.ssid,
																strPsd
																		.getBytes(),
																cWifiAp.mode,
																cWifiAp.enctype));
									}
								}
							}
						}).show();

		// Checking sets the input type to the password variation flag alone; unchecking restores
		// the class-text password type set at start.
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {// 显示密码
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (check.isChecked()) {
							edtPsd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							edtPsd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
						}
					}

				});

		return strPsd;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
		// arrSSID holds every AP, including those left out of the list, so the row's own AP
		// index is used.
		int index = (Integer) data.get(row).get("index");
		strName = arrSSID[index];
		// Any bar left from an earlier attempt is hidden before the next dialog.
		bar.setVisibility(View.GONE);
		showPasswordDialog(index);
	}

	/**
	 * Reads the outer data field on each call, so rows follow whatever getData returned last;
	 * getItem returns the row position itself.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public MyAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * The holder is stored as the view's tag so a reused row skips the lookups; the shared
		 * holder field is overwritten on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.test_list, null);
				holder.title = convertView
						.findViewById(R.id.test_View1);
				holder.img = convertView
						.findViewById(R.id.test_image);
				holder.status = convertView
						.findViewById(R.id.test_View2);
				holder.imgWifiPower = convertView
						.findViewById(R.id.test_wifipower);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) data.get(position).get("title"));
			holder.img.setBackgroundResource((Integer) data.get(position).get(
					"img"));
			holder.status.setText((String) data.get(position).get("status"));
			holder.imgWifiPower.setBackgroundResource((Integer) data.get(
					position).get("imgWifiPower"));

			// Text is forced to black on every bind, whatever the layout sets.
			holder.title.setTextColor(Color.BLACK);
			holder.status.setTextColor(Color.BLACK);
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView title;
		public ImageView img;
		public TextView status;
		public ImageView imgWifiPower;
	}

	/**
	 * Posts an empty message each second so refreshUI runs on mHandler's thread; it exits within a
	 * second after th is nulled or isConnect is set.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			while (th != null && isConnect == false) {
				try {
					Thread.sleep(1000);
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
	/**
	 * Same pattern every 10 seconds, driving refreshWifi until thWifi is nulled or isConnect is
	 * set.
	 */
	private Runnable mWifiRunnable = new Runnable() {

		@Override
		public void run() {

			while (thWifi != null && isConnect == false) {
				try {
					Thread.sleep(10000);
					wifiHandler.sendMessage(wifiHandler.obtainMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	private Handler wifiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshWifi();
		}
	};

	private void refreshUI() {
		count++;
		// Every fifth tick (count 5, 10, 15 …) rebuilds the rows, so about every five seconds.
		if ((count % 5) == 0) {
			init();
			Log.v("FirstSetWifi", "-------------------------count = " + count);
		}
	}

	private void refreshWifi() {
		// Starting from barCount 0, ticks raise it up to 6; the next tick, about 70 s after
		// connect, hides the bar and stops the loop if the phone is on Wi-Fi, and otherwise
		// counting goes on.
		if (barCount != -1) {
			if (barCount > 5 && isWifiConnected() == true) {
				bar.setVisibility(View.GONE);
				barCount = -1;
				thWifi = null;
			} else {
				barCount++;
			}
		}
	}
}
