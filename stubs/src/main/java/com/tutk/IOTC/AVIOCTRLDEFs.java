package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's IO-control definitions (the SDK is not to be had here): the
 * message types and request layouts of the camera protocol that the app uses.
 */
public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x340;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 0x341;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x342;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 0x343;

	/** One access point of the camera's list: a 32-byte SSID and four flag bytes. */
	public static class SWifiAp {
		public byte[] ssid;
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			this.ssid = ssid;
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** Channel 0 and 4 reserved bytes. */
	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	/** Channel 0 and 4 reserved bytes. */
	public static class SMsAVIoctrlGetEmailJingMngReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	/** ssid[32], password[32], mode, enctype, 10 reserved bytes. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] result = new byte[76];
			System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
			result[64] = mode;
			result[65] = enctype;
			return result;
		}
	}

	/** channel, command and param as ints, the 8 time bytes, 4 reserved bytes. */
	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] result = new byte[24];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			System.arraycopy(Packet.intToByteArray_Little(command), 0, result, 4, 4);
			System.arraycopy(Packet.intToByteArray_Little(param), 0, result, 8, 4);
			System.arraycopy(time, 0, result, 12, 8);
			return result;
		}
	}

	/** A point in time: year as 2 bytes, month, day, wday, hour, minute, second. */
	public static class STimeDay {
		private final byte[] mBytes = new byte[8];

		public STimeDay(byte[] data) {
			System.arraycopy(data, 0, mBytes, 0, 8);
		}

		public byte[] toByteArray() {
			return mBytes.clone();
		}
	}

	/** control, speed, point, limit, aux, channel, 2 reserved bytes. */
	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point,
				byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}
}
