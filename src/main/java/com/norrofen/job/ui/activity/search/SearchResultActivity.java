/*
 * Search-results screen that opens without login. It takes its starting keyword and category from
 * the launching Intent, with experience and degree at 0, and updates a red-highlighted summary of
 * the current condition whenever the condition is set or changed.
 */
package com.norrofen.job.ui.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

public class SearchResultActivity extends SearchBaseActivity {
	/**
	 * Html format string: %1$s receives searchCondition.getString() and is shown in red.
	 */
	private static final String SEARCH_MSG = "搜索条件：  \"<font color=red>%1$s</font>\"";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchMsg.setVisibility(View.VISIBLE);
		recommendMsg.setVisibility(View.GONE);
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void setupBottomBar() {
		selectTab(0);
	}

	protected void setCondition(String kwd, String categoryID, int workLength, int degree) {
		super.setCondition(kwd, categoryID, workLength, degree);
		// Refreshed after every setCondition call, including the initial one from initCondition.
		searchMsg.setText(Html.fromHtml(String.format(SEARCH_MSG, searchCondition.getString())));
	}

	@Override
	protected void initCondition() {
		Intent data = getIntent();
		String categoryID = data.getStringExtra("category_id");
		String keyword = data.getStringExtra("keyword");
		setCondition(keyword, categoryID, 0, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norrofen.job.ui.activity.search.SearchBaseActivity#onChangeCondition(android.view.View)
	 */
	@Override
	public void onChangeCondition(View view) {
		super.onChangeCondition(view);
		searchMsg.setText(Html.fromHtml(String.format(SEARCH_MSG, searchCondition.getString())));
	}

	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		titleBar.setRightButtonVisible(false);
	}
}
