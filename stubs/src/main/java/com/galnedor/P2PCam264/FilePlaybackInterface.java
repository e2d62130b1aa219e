package com.galnedor.P2PCam264;

/**
 * Replacement for the native file player's callback (the native player is not to be had here).
 * nType 1 brings the total seconds, 2 a frame's RGB pixels and the current second, 3 the end.
 */
public interface FilePlaybackInterface {
	void FilePlaybackCallback(int nChannel, byte[] data, int width, int height, int nType, int nValues);
}
