package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics and update SDK, which no registry serves. It only lets the app's
 * calls run: no update is ever offered through it (the app's own check lives in MoreActivity).
 */
public class MobclickAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
