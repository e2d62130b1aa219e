/*
 * Reads and saves a camera's mail-server settings through IOTC io-control messages. onCreate finds
 * the MyCamera whose UUID and UID match the intent extras, registers itself as that camera's
 * listener and sends a get request of type -16775916. Replies come in on receiveIOCtrlData, which
 * passes them as Messages to handler on the main thread. There, type -16775915 fills the fields
 * and the form, and type -16775917 reports a save. The Send button reads the form, checks it,
 * packs a 912-byte little-endian block and sends it as type -16775918. channel, iCount and move
 * are taken from the last reply and sent back unchanged.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.welvirel.capturecam.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.P2PCam264.DeviceInfo;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MyCamera;

@SuppressLint("HandlerLeak")
public class SendEmailActivity extends Activity implements View.OnClickListener,
		IRegisterIOTCListener {
	private String TAG = "SendEmailActivity.this";
	private MyCamera mCamera;

	private Button btBack;
	private Button btSend;
	private CheckBox check;

	private EditText edtServerName;
	private EditText edtServerPort;
	private EditText edtUserName;
	private EditText edtUserPassword;
	private EditText edtEmail1;
	private EditText edtEmail2;
	private EditText edtEmail3;

	private int channel;
	private int iPort;
	/**
	 * iCount, move, nDataEnc and isTest are one-byte settings, written as bytes 8 to 11 of the
	 * outgoing block; isTest starts at 1 and onClick sets it to 0 before a save.
	 */
	private char iCount;
	private char move;
	private char nDataEnc;
	private char isTest = 1;
	/**
	 * init() makes these buffers 128 bytes each; the reply handler copies into them in place, so
	 * each copy needs a buffer at least that long.
	 */
	private byte[] senderEmail;
	private byte[] recEmail1;
	private byte[] recEmail2;
	private byte[] recEmail3;
	private byte[] smtpServer;
	private byte[] smtpUser;
	private byte[] smtpPswd;
	private byte[] reserved;

	private String strServerName;
	private String strServerPort;
	private String strUserName;
	private String strUserPassword;
	private String strEmail1;
	private String strEmail2;
	private String strEmail3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_email);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Runs before the get request, so the buffers already exist when a reply arrives.
		init();

		Bundle bundle = getIntent().getExtras();
		String strUUID = bundle.getString("dev_uuid");
		String strUID = bundle.getString("dev_uid");

		// The extras must name a camera in CameraList; if none matches, mCamera stays null and
		// sendEmailRequest below fails on it.
		for (MyCamera camera : DeviceListActivity.CameraList) {
			if (strUUID.equalsIgnoreCase(camera.getUUID())
					&& strUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo deviceInfo : DeviceListActivity.DeviceList) {
			if (strUUID.equalsIgnoreCase(deviceInfo.UUID)
					&& strUID.equalsIgnoreCase(deviceInfo.UID)) {
				break;
			}
		}

		edtServerName = findViewById(R.id.edtServerName);
		edtServerPort = findViewById(R.id.edtServerPort);
		edtUserName = findViewById(R.id.edtUserName);
		edtUserPassword = findViewById(R.id.edtPassword);
		edtEmail1 = findViewById(R.id.ediEmail1);
		edtEmail2 = findViewById(R.id.ediEmail2);
		edtEmail3 = findViewById(R.id.ediEmail3);
		check = findViewById(R.id.checkBox1);

		btSend = findViewById(R.id.btnSend);
		btBack = findViewById(R.id.btnBack);

		btSend.setOnClickListener(this);
		btBack.setOnClickListener(this);
		// Sent after the listener is registered, so the reply reaches receiveIOCtrlData.
		sendEmailRequest();
		Log.v("sendEmail", "send");
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

			}
		});
	}

	// 发送获取邮件服务器请求
	private void sendEmailRequest() {
		// Session channel 0 with an empty request body built by the SDK; the settings reply is
		// read in the handler's case -16775915.
		mCamera.sendIOCtrl(0, -16775916,
				AVIOCTRLDEFs.SMsAVIoctrlGetEmailJingMngReq.parseContent());
	}

	private void init() {
		senderEmail = new byte[128];
		recEmail1 = new byte[128];
		recEmail2 = new byte[128];
		recEmail3 = new byte[128];
		smtpServer = new byte[128];
		smtpUser = new byte[128];
		smtpPswd = new byte[128];
		reserved = new byte[4];
	}

	private void getFromText() {
		strServerName = edtServerName.getText().toString();
		// If the port field is empty, iPort keeps the value from the last reply or 0, but
		// checkInput still rejects the save.
		strServerPort = edtServerPort.getText().toString();
		// an empty port is reported by checkInput()
		if (strServerPort.length() != 0) {
			// Non-numeric text, or a number outside the int range, is reported as no port.
			try {
				iPort = Integer.valueOf(strServerPort);
			} catch (NumberFormatException e) {
				strServerPort = "";
			}
		}
		strUserName = edtUserName.getText().toString();
		strUserPassword = edtUserPassword.getText().toString();
		strEmail1 = edtEmail1.getText().toString();
		strEmail2 = edtEmail2.getText().toString();
		strEmail3 = edtEmail3.getText().toString();
		// These arrays now hold exactly the encoded text, not 128 bytes. The rest of each slot in
		// sendEmail() stays zero; a longer value is cut at its 128-byte slot.
		smtpServer = strServerName.getBytes();
		smtpUser = strUserName.getBytes();
		smtpPswd = strUserPassword.getBytes();
		senderEmail = strUserName.getBytes();
		recEmail1 = strEmail1.getBytes();
		recEmail2 = strEmail2.getBytes();
		recEmail3 = strEmail3.getBytes();
	}

	/**
	 * Only the first empty field in this order is reported. For example, with every field blank,
	 * the toast names only the server. One filled recipient out of three is enough.
	 */
	private boolean checkInput() {
		boolean flag = true;
		String strMsg = "";
		if (strServerName.length() == 0) {
			strMsg = "服务器名称不能为空";
			flag = false;
		} else if (strServerPort.length() == 0) {
			strMsg = "端口号不能为空";
			flag = false;
		} else if (strUserName.length() == 0) {
			strMsg = "用户名不能为空";
			flag = false;
		} else if (strUserPassword.length() == 0) {
			strMsg = "密码不能为空";
			flag = false;
		} else if ((strEmail1.length() == 0 && strEmail2.length() == 0 && strEmail3
				.length() == 0)) {
			strMsg = "请至少填写一个收件人邮箱";
			flag = false;
		}
		if (!flag) {
			Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
		}
		return flag;
	}

	private void sendEmail() {
		// Layout: channel at offset 0 and port at 4, then four single bytes at 8 to 11. Seven
		// 128-byte text slots follow from 12 (12 + 7 × 128 = 908), then 4 reserved bytes up to
		// 912.
		byte[] result = new byte[912];
		byte[] nchannel = Packet.intToByteArray_Little(channel);
		byte[] niPort = Packet.intToByteArray_Little(iPort);

		System.arraycopy(nchannel, 0, result, 0, 4);
		System.arraycopy(niPort, 0, result, 4, 4);
		if (check.isChecked()) {
			nDataEnc = 1;
		} else {
			nDataEnc = 0;
		}
		// The casts keep only the low 8 bits of each char.
		result[8] = (byte) iCount;
		result[9] = (byte) move;
		result[10] = (byte) nDataEnc;
		result[11] = (byte) isTest;
		System.arraycopy(senderEmail, 0, result, 12, Math.min(senderEmail.length, 128));
		System.arraycopy(recEmail1, 0, result, 140, Math.min(recEmail1.length, 128));
		System.arraycopy(recEmail2, 0, result, 268, Math.min(recEmail2.length, 128));
		System.arraycopy(recEmail3, 0, result, 396, Math.min(recEmail3.length, 128));
		System.arraycopy(smtpServer, 0, result, 524, Math.min(smtpServer.length, 128));
		System.arraycopy(smtpUser, 0, result, 652, Math.min(smtpUser.length, 128));
		System.arraycopy(smtpPswd, 0, result, 780, Math.min(smtpPswd.length, 128));
		System.arraycopy(reserved, 0, result, 908, reserved.length);
		mCamera.sendIOCtrl(0, -16775918, result);
	}

	@Override
	public void onClick(View v) {
		// Both checks run, but a click comes from only one button, so at most one branch acts.
		if (v.equals(btBack)) {
			finish();
		}
		if (v.equals(btSend)) {
			isTest = 0;
			getFromText();
			// getFromText must run first, since checkInput reads the strings that it sets.
			if (checkInput()) {
				sendEmail();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the shared camera keeps no listener of a closed screen
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveRGBData(Camera camera, int sessionChannel,
			byte[] RGBData, int imageWidth, int imageHeight) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] bytes) {
		// Replies for other cameras are dropped. The callback thread need not be the main thread,
		// so the data goes through handler before any view is touched.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", bytes);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int sessionChannel,
			byte[] frameHead, int headLen, byte[] data, int dataLen) {

	}

	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case -16775915: {
				// Reply layout: channel at 0, result code at 4, port at 8, four single bytes at 12
				// to 15, then seven 128-byte texts from 16. The last text starts at 16 + 6 × 128 =
				// 784 and ends at 912.
				channel = Packet.byteArrayToInt_Little(data, 0);
				int result_code = Packet.byteArrayToInt_Little(data, 4);
				iPort = Packet.byteArrayToInt_Little(data, 8);
				iCount = (char) data[12];
				move = (char) data[13];
				nDataEnc = (char) data[14];
				isTest = (char) data[15];

				Log.v(TAG, "[received Email]channel =" + channel);
				Log.v(TAG, "[received Email]result_code =" + result_code);
				Log.v(TAG, "[received Email]iPort =" + iPort);
				Log.v(TAG, "[received Email]iCount =" + iCount);
				Log.v(TAG, "[received Email]move =" + move);
				Log.v(TAG, "[received Email]nDataEnc =" + nDataEnc);
				Log.v(TAG, "[received Email]isTest =" + isTest);
				// senderEmail recEmail1 recEmail2 recEmail3 smtpServer smtpUser
				// smtpPswd
				int len = 16;
				// If the reply is shorter than 912 bytes, System.arraycopy throws when a slot runs
				// past the end. The catch ends the copying there, and the later buffers keep their
				// old contents.
				try {

					System.arraycopy(data, len, senderEmail, 0, 128);
					len += 128;
					System.arraycopy(data, len, recEmail1, 0, 128);
					len += 128;
					System.arraycopy(data, len, recEmail2, 0, 128);
					len += 128;
					System.arraycopy(data, len, recEmail3, 0, 128);
					len += 128;
					System.arraycopy(data, len, smtpServer, 0, 128);
					len += 128;
					System.arraycopy(data, len, smtpUser, 0, 128);
					len += 128;
					System.arraycopy(data, len, smtpPswd, 0, 128);
					Log.v(TAG, "[received Email]senderEmail =" + senderEmail);
					Log.v(TAG, "[received Email]recEmail1 =" + recEmail1);
					Log.v(TAG, "[received Email]recEmail2 =" + recEmail2);
					Log.v(TAG, "[received Email]recEmail3 =" + recEmail3);
					Log.v(TAG, "[received Email]smtpServer =" + smtpServer);
					Log.v(TAG, "[received Email]smtpUser =" + smtpUser);
					Log.v(TAG, "[received Email]smtpPswd =" + smtpPswd);

				} catch (Exception e) {

				}

				// Any nonzero value ticks the box, and sendEmail later writes the box state back
				// as 0 or 1.
				if (nDataEnc == 0) {
					check.setChecked(false);
				} else {
					check.setChecked(true);
				}

				Log.v("email1", "channel =" + String.valueOf(channel));
				Log.v("email1", "senderEmail = " + getString(senderEmail));
				Log.v("email1", "recEmail1 = " + getString(recEmail1));
				Log.v("email1", "recEmail2 = " + getString(recEmail2));
				Log.v("email1", "recEmail3 = " + getString(recEmail3));
				Log.v("email1", "smtpServer = " + getString(smtpServer));
				Log.v("email1", "smtpUser = " + getString(smtpUser));
				Log.v("email1", "smtpPswd = ***");
				Log.v("email1", "nDataEnc " + String.valueOf(nDataEnc));
				Log.v("email1", "\n---------------------------");
				// The password is put into the form as received, so saving without changes sends
				// it back as it was.
				edtServerName.setText(getString(smtpServer));
				edtServerPort.setText(String.valueOf(iPort));
				edtUserName.setText(getString(smtpUser));
				edtUserPassword.setText(getString(smtpPswd));
				edtEmail1.setText(getString(recEmail1));
				edtEmail2.setText(getString(recEmail2));
				edtEmail3.setText(getString(recEmail3));
				break;
			}
			case -16775917: {
				// Only a result code of 0 at offset 4 shows a message; any other value is only
				// ignored.
				int iResult = Packet.byteArrayToInt_Little(data, 4);
				if (iResult == 0) {
					Log.v(TAG, "saved successful");
					Toast.makeText(SendEmailActivity.this,
							getText(R.string.txtSaveMessage), Toast.LENGTH_LONG)
							.show();
				}

				break;
			}
			}

		}
	};

	// The text up to the first zero byte, decoded with the charset that getFromText() encodes with.
	private static String getString(byte[] data) {
		// Example: bytes 'a','b',0,'c' give "ab"; with no zero byte, the whole array is decoded.
		int length = 0;
		while (length < data.length && data[length] != '\0') {
			length++;
		}
		return new String(data, 0, length);
	}
}
