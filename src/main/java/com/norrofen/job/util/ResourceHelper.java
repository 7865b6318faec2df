/*
 * Looks up entries in a string-array resource whose items read "code|text"; getEnumDesc returns
 * the text whose code equals current, and getEnumIndex returns its position. For example, item
 * "2|Open" with current 2 yields "Open" or its index, and when nothing matches the result is "--"
 * or 0.
 */
package com.norrofen.job.util;

import android.content.res.Resources;

import com.norrofen.job.CustomApplication;

public class ResourceHelper {

	public static String getEnumDesc(int arrayResId, int current) {
		Resources r = CustomApplication.getContext().getResources();
		String[] arr = r.getStringArray(arrayResId);
		if (arr == null)
			return "--";
		for (String s : arr) {
			String[] strs = s.split("\\|");
			if (Util.Integer.tryParse(strs[0], -1) == current) {
				return strs[1];
			}
		}
		return "--";
	}

	public static int getEnumIndex(int arrayResId, int current) {
		Resources r = CustomApplication.getContext().getResources();
		String[] arr = r.getStringArray(arrayResId);
		if (arr == null)
			return 0;
		for (int i = 0; i < arr.length; i++) {
			String[] strs = arr[i].split("\\|");
			if (Util.Integer.tryParse(strs[0], -1) == current) {
				return i;
			}
		}
		return 0;
	}
}
