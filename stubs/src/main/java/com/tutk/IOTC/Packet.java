package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's byte helper (the SDK is not to be had here): the protocol is
 * little-endian throughout.
 */
public class Packet {

	public static int byteArrayToInt_Little(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
				| (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}

	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
