/*
 * Static helpers grouped in nested classes: number parsing with a fallback, device and network
 * queries that return defaults instead of throwing, and a helper that turns each match of a phrase
 * in a TextView into a link. The nested Integer and System hide the java.lang classes of those
 * names inside this file, which is why parseInt is written fully qualified.
 */
package com.norrofen.job.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.norrofen.job.ui.widget.ClickSpan;

public class Util {

	public static class Integer {
		public static int tryParse(String value, int defaultValue) {
			try {
				// Null, blank or non-numeric text returns defaultValue; for example, " 42 " gives
				// 42 and "4.2" gives the default.
				return java.lang.Integer.parseInt(value.trim());
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	public static class System {
		public static String getIMEI(Context context) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				return imei == null ? "" : imei;
			} catch (Exception e) {
				// no permission or no phone
				return "";
			}
		}

		/**
		 * "wifi", "mobile" or "none".
		 */
		public static String getNetType(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return "none";
			}
			// Any active network that is not Wi-Fi, Ethernet included, is reported as "mobile".
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		}

		public static int getAppVersionCode(Context context) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				return 0;
			}
		}

		public static void exec(String[] command) {
			try {
				// Blocks the calling thread until the started process exits.
				Runtime.getRuntime().exec(command).waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class View {
		/**
		 * Makes every occurrence of clickableText in the view a link to listener.
		 */
		public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
			if (TextUtils.isEmpty(clickableText)) {
				return;
			}
			CharSequence text = view.getText();
			String string = text.toString();
			Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
			int start = string.indexOf(clickableText);
			while (start >= 0) {
				int end = start + clickableText.length();
				spannable.setSpan(new ClickSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes at the end of each match, so overlapping matches are not
				// linked; for example, "aa" in "aaa" links only positions 0 to 2.
				start = string.indexOf(clickableText, end);
			}
			view.setText(spannable);
			// Without LinkMovementMethod, taps would not reach the spans.
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
