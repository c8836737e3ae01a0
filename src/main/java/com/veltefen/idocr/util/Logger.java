package com.veltefen.idocr.util;

import android.util.Log;

/**
 * Writes the SDK's trace lines to the Android log at debug level.
 */
public class Logger {
	/**
	 * Every trace line shares this tag, so filter logcat on it.
	 */
	private static final String TAG = "veltefen";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
