/*
 * Sends the app's HTTP requests and turns each reply into a RequestResult. post sends a JSON body,
 * get flattens JSON into a query string, upload sends one file as multipart form data, and
 * getImage and getBitmap fetch raw bytes. post and get first check connectivity with chkStatus,
 * then share one static CookieStore: a call with needCookie set fills it from a successful JSON
 * reply, and later post, get and upload calls send it back. Each JSON reply's error_code and error
 * are copied into the result's code and message, and transport and parse failures map to
 * RequestResult error codes instead of throwing.
 */
package com.norrofen.job.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.business.model.RequestResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetHelper {

	public static final String TAG = "NetHelper";
	/**
	 * Holds the shared session cookies; it stays null until a post or get with needCookie true
	 * receives a JSON reply, after which each new client is handed this same store object.
	 */
	private static CookieStore cookie;

	public static RequestResult post(String url, JSONObject data) {
		return post(url, data, false);
	}

	/**
	 * Returns RESULT_BAD_NETWORK without sending anything when chkStatus is false. Otherwise the
	 * code comes from the reply's error_code, or becomes RESULT_INTERNAL_ERROR or
	 * RESULT_READING_ERROR on a parse or transport failure.
	 */
	public static RequestResult post(String url, JSONObject data,
			boolean needCookie) {
		RequestResult result = new RequestResult();

		if (!chkStatus()) {
			result.resultCode = RequestResult.RESULT_BAD_NETWORK;
			return result;
		}

		HttpPost request = new HttpPost(url);
		if (data != null) {
			try {
				// This adds apiCode to the caller's own JSONObject, so the caller's object still
				// holds that key after the call; a null data sends a POST with no body and no
				// apiCode.
				data.put("apiCode", GlobalConstant.apiCode);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			StringEntity entity;
			try {
				entity = new StringEntity(data.toString(), "UTF-8");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
				result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				return result;
			}
			request.setEntity(entity);
		}

		HttpResponse response = null;
		DefaultHttpClient client = new DefaultHttpClient();
		// The shared store is attached whether or not needCookie is set; needCookie only decides
		// whether this client's store is saved back into the static field.
		if (cookie != null)
			client.setCookieStore(cookie);
		// Only the connection timeout is set, to 30000 ms. A new DefaultHttpClient is built for
		// every call, so the cookie store is the only state carried from one request to the next.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				GlobalConstant.DEFAULT_TIMEOUT);
		try {
			response = client.execute(request);
			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity());
				Loger.i(TAG, "received: " + str);
				// An empty 200 body returns the result as constructed, and the cookie store is
				// left unchanged.
				if (TextUtils.isEmpty(str)) {
					return result;
				}
				try {
					Loger.i(TAG, "Receive: " + str);
					result.data = new JSONObject(str);
					// optInt gives 0 when error_code is absent, so a JSON reply without that key
					// yields code 0.
					result.resultCode = result.data.optInt("error_code");
					result.setMessage(result.data.optString("error"));
					// Cookies are saved only after the reply parses as JSON, so a call whose reply
					// fails to parse keeps the previous session.
					if (needCookie)
						cookie = client.getCookieStore();
				} catch (JSONException e) {
					e.printStackTrace();
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
			} else
				result.resultCode = RequestResult.RESULT_READING_ERROR;
		} catch (IOException e) {
			// ConnectTimeoutException is also an IOException, so in post a connect timeout lands
			// here as RESULT_READING_ERROR, unlike in get.
			e.printStackTrace();
			result.resultCode = RequestResult.RESULT_READING_ERROR;
		}
		return result;
	}

	public static RequestResult get(String url, JSONObject data) {
		return get(url, data, false);
	}

	public static RequestResult get(String url, JSONObject data,
			boolean needCookie) {
		RequestResult result = new RequestResult();

		if (!chkStatus()) {
			result.resultCode = RequestResult.RESULT_BAD_NETWORK;
			return result;
		}

		// Every GET carries apiCode, client, device IMEI, OS release, screen size and network type
		// before any of the caller's pairs.
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("?apiCode=" + GlobalConstant.apiCode);
		queryBuilder.append("&client=" + GlobalConstant.CLIENT);
		queryBuilder.append("&imei=" + Util.System.getIMEI(CustomApplication.getContext()));
		queryBuilder.append("&build=" + android.os.Build.VERSION.RELEASE);
		// Reads the shared GlobalConstant.dm at call time as width x height in pixels; for a 720
		// by 1280 screen this sends "720x1280".
		queryBuilder.append("&density=" + GlobalConstant.dm.widthPixels + "x"
				+ GlobalConstant.dm.heightPixels);
		queryBuilder.append("&net=" + Util.System.getNetType(CustomApplication.getContext()));

		// The caller's keys follow in the JSONObject's iteration order, each written as
		// key=opt(key) text; for example, data {"page":2} ends the URL with "&page=2".
		if (data != null) {
			Iterator<String> i = data.keys();
			while (i != null && i.hasNext()) {
				queryBuilder.append("&");
				String key = i.next();
				queryBuilder.append(key);
				queryBuilder.append("=");
				queryBuilder.append(data.opt(key));
			}
		}

		String query = url + queryBuilder.toString();
		HttpGet request = new HttpGet(query);
		DefaultHttpClient client = new DefaultHttpClient();
		if (cookie != null)
			client.setCookieStore(cookie);
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				GlobalConstant.DEFAULT_TIMEOUT);
		try {
			HttpResponse response = client.execute(request);

			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity());
				if (TextUtils.isEmpty(str)) {
					return result;
				}
				try {
					Loger.i(TAG, "Receive: " + str);
					result.data = new JSONObject(str);
					result.resultCode = result.data.optInt("error_code");
					result.setMessage(result.data.optString("error"));
					if (needCookie)
						cookie = client.getCookieStore();
				} catch (JSONException e) {
					e.printStackTrace();
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
			} else
				result.resultCode = RequestResult.RESULT_READING_ERROR;
		} catch (ConnectTimeoutException e) {
			// This catch must come before the IOException one, because ConnectTimeoutException is
			// its subclass; it yields RESULT_TIMEOUT_ERROR.
			result.resultCode = RequestResult.RESULT_TIMEOUT_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			result.resultCode = RequestResult.RESULT_READING_ERROR;
		}
		return result;
	}

	/**
	 * Unlike post and get, upload does not call chkStatus. Any exception, including a missing file
	 * or a reply that is not JSON, becomes RESULT_INTERNAL_ERROR.
	 */
	public static RequestResult upload(String url, String path, String account,
			String password) {
		String query = url + "?apiCode=" + GlobalConstant.apiCode + "&client="
				+ GlobalConstant.CLIENT + "&account=" + URLEncoder.encode(account) + "&password="
				+ URLEncoder.encode(password);
		// the query carries the password, so only the address is logged
		Log.i(TAG, "Requesting:" + url);
		RequestResult result = new RequestResult();

		HttpURLConnection connection;
		DataOutputStream outputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary must match both the Content-Type header and the delimiter lines written
		// below; the closing delimiter adds a trailing "--".
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1 * 1024 * 1024;
		try {
			Log.i(TAG, "Uploading: " + path);
			FileInputStream fileInputStream = new FileInputStream(new File(path));

			connection = (HttpURLConnection) new URL(query).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// HttpURLConnection does not use the Apache store, so only the first cookie in the
			// shared store is sent, as a single name=value Cookie header.
			if (cookie != null && !cookie.getCookies().isEmpty())
				connection.setRequestProperty("Cookie", cookie.getCookies().get(0).getName()
						+ "=" + cookie.getCookies().get(0).getValue());

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// The part header names the form field fileField and passes the full local path as the
			// filename; the blank line written after it separates the headers from the file bytes.
			outputStream
					.writeBytes("Content-Disposition: form-data; name=\"fileField\";filename=\""
							+ path + "\"" + lineEnd);

			outputStream.writeBytes(lineEnd);

			bytesAvailable = fileInputStream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			// read file and write it into form...
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			// Each chunk is at most the remaining available bytes, capped at 1 MB. A 2.5 MB file
			// goes out as 1 MB, 1 MB and 0.5 MB, then a zero-length read returns 0 and ends the
			// loop; an empty file writes no bytes at all.
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// send multipart form data necessary after file data...
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens
					+ lineEnd);

			int serverResponseCode = connection.getResponseCode();
			String serverResponseMessage = connection.getResponseMessage();

			// A non-200 status sets RESULT_INTERNAL_ERROR with the server's status message, and
			// the code then goes on to read the body below.
			if (serverResponseCode != HttpURLConnection.HTTP_OK) {
				result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				result.setMessage(serverResponseMessage);
			}
			Loger.i(TAG, "Uploaded: ");

			Loger.i(TAG, serverResponseCode + "  " + serverResponseMessage);

			// read response
			InputStream is = connection.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			StringBuffer sb = new StringBuffer();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			isr.close();
			br.close();

			fileInputStream.close();
			outputStream.flush();
			outputStream.close();

			Loger.i(TAG, "Received:" + sb.toString());

			// The whole body, joined line by line without line breaks, must form one JSON object;
			// otherwise the JSONException reaches the catch as RESULT_INTERNAL_ERROR.
			result.data = new JSONObject(sb.toString());
			result.resultCode = result.data.optInt("error_code");
			result.setMessage(result.data.optString("error"));

		} catch (Exception e) {
			e.printStackTrace();
			result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
		}
		return result;
	}

	/**
	 * The connect timeout is 5 * 1000 = 5000 ms. A non-200 status returns null instead of bytes,
	 * and other failures propagate to the caller as exceptions.
	 */
	public static byte[] getImage(String urlpath) throws Exception {
		URL url = new URL(urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * Returns null when getImage returns null; BitmapFactory also returns null for bytes it cannot
	 * decode.
	 */
	public static Bitmap getBitmap(String urlpath) throws Exception {
		byte[] data = getImage(urlpath);
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes the input stream,
	 * so the caller must not reuse it.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Only Wi-Fi and mobile networks are checked, so a device connected through any other network
	 * type reports false, and post and get then return RESULT_BAD_NETWORK.
	 */
	public static boolean chkStatus() {
		ConnectivityManager connMgr = (ConnectivityManager) CustomApplication
				.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
	}

	/**
	 * Sends a plain GET that carries only the fixed parameters. The shared cookie store, if set,
	 * is attached, and this method does not clear it.
	 */
	public static RequestResult logout() {
		return get(GlobalConstant.LOGOUT_URL, null);
	}
}
