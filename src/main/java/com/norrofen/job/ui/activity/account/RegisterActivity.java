/*
 * Registration form: it validates the username, the password and its confirmation, and the
 * agreement box, then sends the account, the password and the spinner's selected job status in a
 * background request. On success it opens the fill-user-info screen and finishes. It also stores
 * an Account built from the entered values as the logged account, wipes the "pref" store and
 * starts message sync. A retryable error offers a retry that re-reads and revalidates the form.
 */
package com.norrofen.job.ui.activity.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.SyncManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.controller.adapter.KeyValueArrayAdapter;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends TemplateActivity {

	public static final int REQUEST_REGISTER = 38111363;
	EditText username;
	EditText password1;
	EditText password2;
	CheckBox agreement;
	Spinner status;
	Button register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setupInitViews();
	}

	private void setupInitViews() {
		this.username = (EditText) findViewById(R.id.username);
		this.password1 = (EditText) findViewById(R.id.password1);
		this.password2 = (EditText) findViewById(R.id.password2);
		this.agreement = (CheckBox) findViewById(R.id.agree);
		this.status = (Spinner) findViewById(R.id.currentStatus);
		// The spinner lists the status array, and getSelectedItemId later supplies whatever id
		// this adapter reports for the chosen row.
		String[] data = getResources().getStringArray(R.array.arr_current_status);
		KeyValueArrayAdapter adapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, data);
		status.setAdapter(adapter);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this.onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register:
				onRegister();
				break;
			}
			
		}
	};

	/**
	 * Snapshot of the form handed to the background task.
	 */
	class RegisterData {
		String username;
		String password;
		long currentStatus;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id gets the same progress dialog; onRegister uses id 0.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("注册中...");
		return dialog;
	}

	private void onRegister() {
		final String u = username.getText().toString().trim();
		final String p = password1.getText().toString().trim();
		String p2 = password2.getText().toString().trim();
		long s = status.getSelectedItemId();
		boolean agree = agreement.isChecked();
		RegisterData data = new RegisterData();
		data.username = u;
		data.password = p;
		data.currentStatus = s;
		// The task is created only after validation passes, and registerTask is replaced on each
		// attempt.
		if (check(u, p, p2, agree)) {
			showDialog(0);
			registerTask = new AsyncTask<RegisterData, Void, RequestResult>() {

				@Override
				protected RequestResult doInBackground(RegisterData... params) {
					RegisterData data = params[0];
					String username = data.username;
					String password = data.password;
					long currentStatus = data.currentStatus;

					// Created up front so a JSONException returns a result marked
					// RESULT_INTERNAL_ERROR instead of null.
					RequestResult r = new RequestResult();
					JSONObject param = new JSONObject();
					String url = GlobalConstant.REGISTER_URL;
					try {
						param.put("account", URLEncoder.encode(username));
						param.put("password", URLEncoder.encode(password));
						// The confirmation field was already compared in check, so the same
						// password is sent twice.
						param.put("rePassword", URLEncoder.encode(password));
						param.put("jobStatus", currentStatus);
						r = NetHelper.get(url, param, true);
					} catch (JSONException e) {
						e.printStackTrace();
						r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					}
					return r;
				}

				@Override
				protected void onPostExecute(RequestResult result) {
					dismissDlg(0);
					if (!result.hasError(RegisterActivity.this)) {
						// finish inside onRegisterSucceed only schedules the close, so the account
						// and preference steps below still run.
						onRegisterSucceed();
						Account account = new Account();
						account.account = u;
						account.pwd = p;
						// The username also serves as the email.
						account.email = u;
						AccountManager.getInstance().setLoggedAccount(account);
						SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
						// clear removes every key in "pref", including the saved account,
						// password, auto-login flag and region, so a later login screen starts
						// empty.
						editor.clear();
						editor.commit();
						SyncManager.getInstance().syncMsgStauts(RegisterActivity.this);
					} else {
						processError(result);
					}
				}
			};
			registerTask.execute(data);
		}
	}

	private void processError(RequestResult result) {
		// A retry calls onRegister, which reads the fields again and re-runs check.
		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?", new BaseActivity.OnConfirmListener() {

				@Override
				public void onRetry() {
					onRegister();
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			Toast.makeText(this, "注册失败," + result.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private AsyncTask<RegisterData, Void, RequestResult> registerTask;

	private void onRegisterSucceed() {
		Toast.makeText(this, "注册成功，请填写基本资料", Toast.LENGTH_SHORT).show();
		ActionHelper.startFillUserInfoActivity(this);
		finish();
	}

	/**
	 * Checks run in this order and stop at the first failure with a toast. Lengths are measured
	 * after trimming, so a 5-character name such as "abc12" is rejected even if spaces were typed
	 * around it.
	 */
	private boolean check(String username, String password1, String password2, boolean agree) {
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (username.length() < 6) {
			Toast.makeText(this, "用户名不能少于6位", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(password1)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (password1.length() < 6) {
			Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!password1.equals(password2)) {
			Toast.makeText(this, "确认密码不匹配", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!agree) {
			Toast.makeText(this, "请阅读并同意用户协议", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// cancel(true) may interrupt the request, and a cancelled AsyncTask skips onPostExecute,
		// so no account is stored; the back key is then handled as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && registerTask != null) {
			registerTask.cancel(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void setupLabel() {
		this.labelIcon.setImageResource(R.drawable.icon_login);
		label.setText("用户注册");
	}

	@Override
	protected void setupBottomBar() {
		// The bottom bar is hidden on this screen.
		bottomBar.setVisibility(View.GONE);
	}

}
