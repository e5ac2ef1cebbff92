/*
 * Forwards messages at four levels to Android's log under the "ZenvebexSDK" tag, but only while
 * DEBUG_ENABLED is true.
 */
package it.zenvebex.zenvebexSDK.util;

public class Log {
	private final static String LOG_TAG = "ZenvebexSDK";
	/**
	 * Public and mutable; false by default, so nothing is logged until it is set to true.
	 */
	public static Boolean DEBUG_ENABLED = false;

	public static void d(String s) {
		if (Log.DEBUG_ENABLED) android.util.Log.d(LOG_TAG, s);
	}

	public static void i(String s) {
		if (Log.DEBUG_ENABLED) android.util.Log.i(LOG_TAG, s);
	}

	public static void w(String s) {
		if (Log.DEBUG_ENABLED) android.util.Log.w(LOG_TAG, s);
	}
	
	public static void e(String s) {
		if (Log.DEBUG_ENABLED) android.util.Log.e(LOG_TAG, s);
	}
}
