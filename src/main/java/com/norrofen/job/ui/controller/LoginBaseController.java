/*
 * Gates a screen on being logged in: when the host activity is created, the controller either
 * calls onLoginSucceed at once or opens LoginActivity for a result. That result comes back through
 * onActivityResult under REQUEST_LOGIN and leads to onLoginSucceed or to finishing the host
 * activity. Subclasses therefore put their screen setup in onLoginSucceed rather than in onCreate.
 */
package com.norrofen.job.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.util.GlobalConstant;

public abstract class LoginBaseController extends BaseController {
	/**
	 * Only results returned under this request code are handled in onActivityResult; any other
	 * code falls through the switch with nothing done.
	 */
	private static final int REQUEST_LOGIN = GlobalConstant.REQUEST_LOGIN;

	private Activity activity;

	public LoginBaseController(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		checkLogin();
	}


	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onDestroy() {

	}
	

	private void checkLogin() {
		if (!AccountManager.getInstance().isLoggedIn()) {
			showLogin();
		} else {
			onLoginSucceed();
		}
	}

	private void showLogin() {
		Intent intent = new Intent(activity, LoginActivity.class);
		// The result goes to the host activity, so it reaches onLoginReturned only when that
		// result is passed to this controller's onActivityResult.
		activity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	/**
	 * A cancelled login closes the host screen. Any other result counts as success only if the
	 * "logged" extra is true; a missing Intent counts as failure.
	 */
	private void onLoginReturned(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			closeCurrentActivity();
		} else {
			boolean isLoggedIn = false;
			if (data != null) {
				isLoggedIn = data.getBooleanExtra("logged", false);
			}

			if (isLoggedIn) {
				onLoginSucceed();
			} else {
				closeCurrentActivity();
			}
		}
	}

	private void closeCurrentActivity() {
		activity.finish();
	}

	protected abstract void onLoginFailed();

	protected abstract void onLoginSucceed();


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			onLoginReturned(resultCode, data);
			break;
		}
	}
}
