/*
 * Frame for the app's screens. onCreate inflates the shared template, looks up its bars and
 * content holder, calls the three setup hooks that subclasses override, and registers a receiver
 * that redraws the message badge. onResume refreshes the region text from preferences and the
 * unread count. setContentView is redirected into the holder, so a subclass must call
 * super.onCreate before setting its layout. The title bar's right button starts a resume refresh,
 * or opens login first when nobody is signed in.
 */
package com.norrofen.job.ui.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.ui.widget.TabItem;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

/**
 * Screen with the shared title bar, label bar and five-tab bottom bar. setContentView puts the
 * subclass's layout into the content holder between them.
 */
public abstract class TemplateActivity extends BaseActivity {

	/**
	 * Broadcast that makes each live template screen re-read the unread count and redraw the
	 * message tab badge.
	 */
	public static final String ACTION_MSG_STATUS_CHANGED = "com.norrofen.job.MSG_STATUS_CHANGED";

	protected TitleBar titleBar;
	protected TextView label;
	protected ImageView labelIcon;
	protected View labelBar;
	protected View bottomBar;
	protected TextView selectField;

	private ViewGroup content;
	/**
	 * Kept in bottom-bar order (search, recommend, messages, mine, more); selectTab and showMsgNum
	 * index into it, with messages at 2.
	 */
	private TabItem[] tabs;

	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMsgNum();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The super call is needed here, because this class's own setContentView writes into the
		// content holder, which does not exist yet.
		super.setContentView(R.layout.activity_template);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		label = (TextView) findViewById(R.id.label);
		labelIcon = (ImageView) findViewById(R.id.labelIcon);
		labelBar = findViewById(R.id.labelBar);
		bottomBar = findViewById(R.id.bottomBar);
		selectField = (TextView) findViewById(R.id.selectField);
		content = (ViewGroup) findViewById(R.id.templateContent);
		tabs = new TabItem[] { (TabItem) findViewById(R.id.tabSearch), (TabItem) findViewById(R.id.tabRecommend),
				(TabItem) findViewById(R.id.tabMsg), (TabItem) findViewById(R.id.tabMine),
				(TabItem) findViewById(R.id.tabMore) };

		// The hooks run only after every view field is assigned, so overrides may use titleBar,
		// label and tabs directly.
		setupTitleBar();
		setupLabel();
		setupBottomBar();

		IntentFilter filter = new IntentFilter(ACTION_MSG_STATUS_CHANGED);
		// From API 33 a runtime receiver must say whether other apps can reach it; this one is
		// registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(msgReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(msgReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Region region = getRegion();
		// With no saved region, the field shows the nationwide text.
		selectField.setText(region == null ? "全国" : region.name);
		showMsgNum();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Any earlier layout is removed first, so calling setContentView twice leaves only the
		// last layout in the holder.
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content);
	}

	/**
	 * Left button goes back, right button refreshes the resume.
	 */
	protected void setupTitleBar() {
		titleBar.setText(R.string.app_name);
		titleBar.setRightButtonText("刷简历");
		titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
			@Override
			public void onLeftButtonClicked() {
				finish();
			}

			@Override
			public void onRightButtonClicked() {
				refresh();
			}
		});
	}

	protected void setupLabel() {
	}

	protected void setupBottomBar() {
	}

	/**
	 * Only the tab at index stays selected and the rest are cleared; for example, 3 highlights the
	 * Mine tab.
	 */
	protected void selectTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
	}

	public void onTabClick(View v) {
		switch (v.getId()) {
		case R.id.tabSearch:
			ActionHelper.startSearchActivity(this);
			break;
		case R.id.tabRecommend:
			ActionHelper.startRecommendActivity(this);
			break;
		case R.id.tabMsg:
			ActionHelper.startMessageListActivity(this);
			break;
		case R.id.tabMine:
			ActionHelper.startMineActivity(this);
			break;
		case R.id.tabMore:
			ActionHelper.startMoreActivity(this);
			break;
		}
	}

	public void onSelectField(View v) {
		ActionHelper.startSwitchRegionActivity(this);
	}

	private void showMsgNum() {
		Account account = AccountManager.getInstance().getLoggedAccount();
		// The count comes from the in-memory account, so a signed-out user shows zero.
		tabs[2].setNum(account == null ? 0 : account.unreadMsgCount);
	}

	/**
	 * The region chosen in SwitchRegionActivity, or null for all regions.
	 */
	protected Region getRegion() {
		String regionID = getSharedPreferences("pref", MODE_PRIVATE).getString("region_id", null);
		return regionID == null ? null : new RegionDB().getRegion(regionID);
	}

	/**
	 * 刷新简历
	 */
	protected void refresh() {
		if (!AccountManager.getInstance().isLoggedIn()) {
			ActionHelper.startLoginActivity(this);
			return;
		}
		new AsyncTask<Void, Void, RequestResult>() {
			@Override
			protected RequestResult doInBackground(Void... params) {
				// The request runs on a background thread, and the result toast is shown from
				// onPostExecute on the main thread.
				return NetHelper.get(GlobalConstant.REFRESH_URL, null);
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (result.hasError(TemplateActivity.this)) {
					Toast.makeText(TemplateActivity.this, "刷新失败," + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TemplateActivity.this, "简历刷新成功", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	protected void exit() {
		// Closes every screen registered with CustomApplication, which each BaseActivity does in
		// its onCreate.
		CustomApplication.getContext().finishAll();
	}
}
