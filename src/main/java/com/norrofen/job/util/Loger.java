/*
 * Wraps android.util.Log's info, debug, verbose and error calls so that each one writes only when
 * GlobalConstant.DEBUG is true; while it is false, all four do nothing.
 */
package com.norrofen.job.util;

import static com.norrofen.job.util.GlobalConstant.DEBUG;

import android.util.Log;

public class Loger {

	public static void i(String tag, String message) {
		if (DEBUG)
			Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		if (DEBUG)
			Log.d(tag, message);
	}

	public static void v(String tag, String message) {
		if (DEBUG)
			Log.v(tag, message);
	}

	public static void e(String tag, String message) {
		if (DEBUG)
			Log.e(tag, message);
	}

}
