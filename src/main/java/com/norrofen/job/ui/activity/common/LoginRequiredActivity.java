package com.norrofen.job.ui.activity.common;

import android.content.Intent;
import android.os.Bundle;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.ui.controller.LoginBaseController;
import com.norrofen.job.util.GlobalConstant;

/**
 * Screen that needs a signed-in user. Once the subclass has set its views, onLoginSucceed runs
 * (after the login screen if nobody is signed in), and again each time the screen comes back
 * signed in; coming back signed out calls onLogout.
 */
public abstract class LoginRequiredActivity extends TemplateActivity {

	private LoginBaseController controller;
	private boolean created;
	private boolean loginReturned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = new LoginBaseController(this) {
			@Override
			protected void onLoginSucceed() {
				LoginRequiredActivity.this.onLoginSucceed();
			}

			@Override
			protected void onLoginFailed() {
			}
		};
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (needLogin()) {
			controller.onCreate(savedInstanceState);
		} else {
			onLoginSucceed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!created || loginReturned) {
			created = true;
			loginReturned = false;
		} else if (AccountManager.getInstance().isLoggedIn()) {
			onLoginSucceed();
		} else if (needLogin() && !isFinishing()) {
			onLogout();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loginReturned = requestCode == GlobalConstant.REQUEST_LOGIN;
		controller.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean needLogin() {
		return true;
	}

	/**
	 * The user signed out while the screen was away: ask for a login again.
	 */
	protected void onLogout() {
		controller.onCreate(null);
	}

	protected abstract void onLoginSucceed();
}
