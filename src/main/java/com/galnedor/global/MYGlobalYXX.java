/*
 * Tells whether external storage is mounted for reading and writing.
 */
package com.galnedor.global;

import android.os.Environment;

public class MYGlobalYXX {

	// 外部存储是否已挂载
	public static boolean existSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
