/*
 * Carries the outcome of one request: a result code, an optional server message, the parsed JSON
 * payload and a caller-defined tag. Codes at or below zero come from the client side and map to
 * built-in text; other codes come from elsewhere. Callers check hasError first, which can also log
 * the user out, and then read getMessage for display.
 */
package com.norrofen.job.business.model;

import android.content.Context;
import android.text.TextUtils;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.util.ActionHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestResult {

    public static final int RESULT_NO_ERROR = 0;

    public static final int RESULT_BAD_NETWORK = -1;
    public static final int RESULT_INTERNAL_ERROR = -2;
    public static final int RESULT_READING_ERROR = -3;
    public static final int RESULT_TIMEOUT_ERROR = -4;
    public static final int RESULT_HEAD_ERROR = -5;

    /**
     * Default user-facing text per client-side code, read by getMessage when no explicit message
     * was set.
     */
    private static Map<Integer, String> errorMap = new HashMap<Integer, String>();
    static {
        errorMap.put(RESULT_BAD_NETWORK, "网络不可用");
        errorMap.put(RESULT_INTERNAL_ERROR, "发生未知错误");
        errorMap.put(RESULT_READING_ERROR, "读取数据失败,");
        errorMap.put(RESULT_TIMEOUT_ERROR, "读取数据超时");
        errorMap.put(RESULT_HEAD_ERROR, "头像读取失败，系统将使用默认头像");
    }

    private String message;
    public int resultCode = RESULT_NO_ERROR;
    public JSONObject data;
    public Object tag;

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean hasError(Context context) {
        // Code 2011 clears the logged account and opens the login screen as a side effect, and it
        // still counts as an error.
        if (resultCode == 2011) {
            AccountManager.getInstance().setLoggedAccount(null);
            ActionHelper.startLoginActivity(context);
        }

        // The avatar-read failure code is reported but deliberately not treated as an error.
        return resultCode != RESULT_NO_ERROR && resultCode != RESULT_HEAD_ERROR;
    }

    /**
     * Only negative codes are client-side failures, so a server-side code never counts as
     * retryable.
     */
    public boolean isRetryable() {
        return resultCode < 0;
    }

    public String getMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        // For an unmapped code with no message, such as a positive server code, this yields null.
        return errorMap.get(resultCode);
    }
}
