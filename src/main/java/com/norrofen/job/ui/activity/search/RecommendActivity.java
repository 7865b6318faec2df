/*
 * Shows the job search screen as a recommendation page. The search condition comes from saved
 * preferences, and any value that was never saved falls back to the logged-in account's profile.
 * The current condition is shown in a red-highlighted sentence, which is rebuilt whenever the
 * condition is set or changed. After an automatic login, pressing back twice within three seconds
 * closes every activity of the app.
 */
package com.norrofen.job.ui.activity.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.util.GlobalConstant;

public class RecommendActivity extends SearchBaseActivity {
	/**
	 * Format string whose %1$s is filled with the condition text; the font tag turns it red once
	 * passed through Html.fromHtml.
	 */
	private static final String RECOMMEND_MSG = "我们根据条件  \"<font color=red>%1$s</font>\" 为您推荐职位";
	/**
	 * Time of the previous back press, compared with the next one to detect a double press.
	 */
	long lastEventTime;
	boolean isExiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchMsg.setVisibility(View.GONE);
		recommendMsg.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupBottomBar() {
		selectTab(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Double-back exit applies only after the automatic login on the search screen has
		// succeeded; otherwise back behaves as normal. For example, presses at 10000 ms and 11500
		// ms are 1500 ms apart, which is not over 3000, so the second press exits; the first only
		// shows the toast.
		if (GlobalConstant.isAutoLogged && keyCode == KeyEvent.KEYCODE_BACK) {
			long nowEventTime = event.getEventTime();
			isExiting = true;
			if ((nowEventTime - lastEventTime) > 3000) {
				isExiting = false;
			}

			lastEventTime = event.getEventTime();
			if (isExiting) {
				CustomApplication.getContext().finishAll();
			} else {
				Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
			}

			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	protected void setCondition(String kwd, String categoryID, int workLength,
			int degree) {
		super.setCondition(kwd, categoryID, workLength, degree);
		recommendMsg.setText(Html.fromHtml(String.format(RECOMMEND_MSG,
				searchCondition.getString())));
	}

	@Override
	protected void initCondition() {
		// Each preference defaults to the account's own value, so a user who never chose a
		// condition gets one built from their profile. The keyword defaults to empty.
		Account account = AccountManager.getInstance().getLoggedAccount();
		String categoryID = account.intenPosition;
		int degree = account.degree;
		int workLength = account.workLen;
		SharedPreferences sp = getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		String k = sp.getString("keyword", "");
		String c = sp.getString("category_id", categoryID);
		int d = sp.getInt("degree", degree);
		int w = sp.getInt("work_length", workLength);
		setCondition(k, c, w, d);
	}

	@Override
	public void onChangeCondition(View view) {
		super.onChangeCondition(view);
		recommendMsg.setText(Html.fromHtml(String.format(RECOMMEND_MSG,
				searchCondition.getString())));
	}

}
