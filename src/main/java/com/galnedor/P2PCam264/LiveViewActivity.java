package com.galnedor.P2PCam264;

import android.app.Activity;

/**
 * Holds the camera of the live view, which backService listens to.
 */
public class LiveViewActivity extends Activity {
	public static MyCamera mCamera;
}
