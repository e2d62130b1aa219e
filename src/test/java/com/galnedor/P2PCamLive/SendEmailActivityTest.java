/*
 * Robolectric tests for SendEmailActivity on a RecordingCamera: at launch it asks the camera for
 * its mail settings, it fills the form from the reply, and on send it checks the form and writes
 * it into a 912-byte block. The tests build replies byte by byte and hand them to the camera's
 * listeners, then read the sent block back at fixed offsets. They also cover the order of the
 * validation toasts, the save toast, and the screen dropping its listener once it is destroyed.
 * The static camera list is cleared after each test.
 */
package com.galnedor.P2PCamLive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.RecordingCamera;
import com.tutk.IOTC.Packet;
import com.welvirel.capturecam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {
	/**
	 * The four IO-control types for reading and writing the settings, used only as keys for
	 * lastSent and reply.
	 */
	private static final int GET_REQ = -16775916;
	private static final int GET_RESP = -16775915;
	private static final int SET_REQ = -16775918;
	private static final int SET_RESP = -16775917;
	/**
	 * Form fields in the order send checks them; the values and messages arrays in the tests line
	 * up with these indexes.
	 */
	private static final int[] FIELDS = { R.id.edtServerName, R.id.edtServerPort, R.id.edtUserName,
			R.id.edtPassword, R.id.ediEmail1 };
	private RecordingCamera camera;
	private ActivityController<SendEmailActivity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		camera = new RecordingCamera("UIDCAM0400");
		DeviceListActivity.CameraList.add(camera);
		controller = Robolectric.buildActivity(SendEmailActivity.class, new Intent()
				.putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", "UIDCAM0400")).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		DeviceListActivity.CameraList.clear();
	}

	/** The settings reply: channel, result, port, four flags, then seven 128-byte strings. */
	private static byte[] settings(int length, String... strings) {
		// Example: length 912 gives 16 + 7 * 128, room for every slot; with 282 the third string
		// gets only 282 - 16 - 256 = 10 bytes. Port 25 goes little-endian at offset 8, and byte 14
		// is the flag the form shows as the checkbox. A length too short to reach a slot's start
		// makes the copy count negative, and arraycopy throws.
		byte[] data = new byte[length];
		System.arraycopy(Packet.intToByteArray_Little(25), 0, data, 8, 4);
		data[14] = 1;
		for (int i = 0; i < strings.length; i++) {
			byte[] s = strings[i].getBytes();
			System.arraycopy(s, 0, data, 16 + i * 128, Math.min(s.length, length - 16 - i * 128));
		}
		return data;
	}

	/**
	 * The activity posts its UI update, so the looper is drained before the form is read.
	 */
	private void reply(int type, byte[] data) {
		camera.reply(0, type, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String field(int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private void fill(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void send() {
		activity.findViewById(R.id.btnSend).performClick();
	}

	private static String slot(byte[] block, int offset) {
		// trim() strips the NUL padding as well as spaces, because both are at or below U+0020.
		return new String(block, offset, 128).trim();
	}

	@Test
	public void asksForSettingsAndReplyFillsTheForm() {
		// The settings request carries eight zero bytes.
		assertArrayEquals(new byte[8], camera.lastSent(GET_REQ));
		// Slot order: sender, three recipients, server, user name and password; the sender is not
		// shown in the form.
		reply(GET_RESP, settings(912, "me@mail.test", "a@mail.test", "b@mail.test", "c@mail.test",
				"smtp.mail.test", "me", "pw"));
		assertEquals("smtp.mail.test", field(R.id.edtServerName));
		assertEquals("25", field(R.id.edtServerPort));
		assertEquals("me", field(R.id.edtUserName));
		assertEquals("pw", field(R.id.edtPassword));
		assertEquals("a@mail.test", field(R.id.ediEmail1));
		assertEquals("b@mail.test", field(R.id.ediEmail2));
		assertEquals("c@mail.test", field(R.id.ediEmail3));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void replyShorterThanTheStringsKeepsTheWholeSlots() {
		// The third slot is cut to 10 of its 11 bytes and ediEmail2 stays empty, so a partial slot
		// is dropped rather than shown; the missing server slot leaves its field empty too.
		reply(GET_RESP, settings(16 + 128 * 2 + 10, "me@mail.test", "a@mail.test", "b@mail.test"));
		assertEquals("a@mail.test", field(R.id.ediEmail1));
		assertEquals("", field(R.id.ediEmail2));
		assertEquals("", field(R.id.edtServerName));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void sendTellsTheFirstEmptyFieldInOrder() {
		// Each send reports the first empty field and then only that field is filled, so the five
		// toasts appear in FIELDS order, the last for the recipient.
		String[] messages = { "服务器名称不能为空", "端口号不能为空", "用户名不能为空", "密码不能为空", "请至少填写一个收件人邮箱" };
		String[] values = { "smtp.mail.test", "25", "me", "pw" };
		for (int i = 0; i < messages.length; i++) {
			send();
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			if (i < values.length) {
				fill(FIELDS[i], values[i]);
			}
		}
		assertNull(camera.lastSent(SET_REQ));
		// A recipient only in the third box satisfies the rule, so the boxes need not be filled in
		// order.
		fill(R.id.ediEmail3, "c@mail.test");
		// A port too large for an int gets the same toast as an empty port, and nothing is sent.
		fill(R.id.edtServerPort, "99999999999");
		send();
		assertEquals(messages[1], ShadowToast.getTextOfLatestToast());
		assertNull(camera.lastSent(SET_REQ));
		fill(R.id.edtServerPort, "25");
		send();
		assertEquals(912, camera.lastSent(SET_REQ).length);
	}

	@Test
	public void sendPutsTheFormAtItsOffsets() {
		String[] values = { "smtp.mail.test", "465", "me", "pw", "a@mail.test" };
		for (int i = 0; i < values.length; i++) {
			fill(FIELDS[i], values[i]);
		}
		((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
		send();
		byte[] block = camera.lastSent(SET_REQ);
		// Block layout: port at 4, checkbox flag at 10, zero at 11, user name at 12 and again at
		// 652, first and second recipient at 140 and 268, server at 524, password at 780, last
		// four bytes zero.
		assertEquals(465, Packet.byteArrayToInt_Little(block, 4));
		assertEquals(1, block[10]);
		assertEquals(0, block[11]);
		assertEquals("me", slot(block, 12));
		assertEquals("a@mail.test", slot(block, 140));
		assertEquals("", slot(block, 268));
		assertEquals("smtp.mail.test", slot(block, 524));
		assertEquals("me", slot(block, 652));
		assertEquals("pw", slot(block, 780));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(block, 908, 912));
	}

	@Test
	public void savedReplyToastsOnlyOnSuccess() {
		// A nonzero int at offset 4 means failure and shows no toast; all zeros shows the save
		// message.
		reply(SET_RESP, new byte[] { 0, 0, 0, 0, 1, 0, 0, 0 });
		assertNull(ShadowToast.getTextOfLatestToast());
		reply(SET_RESP, new byte[8]);
		assertEquals(activity.getString(R.string.txtSaveMessage), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(camera.mIOTCListeners.contains(activity));
	}
}
