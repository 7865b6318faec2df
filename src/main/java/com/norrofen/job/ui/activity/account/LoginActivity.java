/*
 * Collects an account and password and logs in through two background requests run one after the
 * other: the login request, then a fetch of the basic profile. On success the parsed account goes
 * to AccountManager, preferences are saved, message sync starts and the screen finishes with
 * RESULT_OK. Saved credentials from the "pref" store can trigger login straight from onCreate.
 * When the intent carries "auto", progress dialogs are skipped and a cover view locks the inputs.
 * Any failure passes through processError, which leaves auto mode and unlocks the form.
 */
package com.norrofen.job.ui.activity.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.SyncManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TemplateActivity {

	/**
	 * Dialog ids passed to showDialog and dismissDlg and resolved in onCreateDialog.
	 */
	public static final int DIALOG_LOGIN = 0;
	public static final int DIALOG_FETCH_INFO = 1;
	EditText username;
	EditText password;
	Button login;

	CheckBox autoLogin;// 自动登录选项
	/**
	 * Trimmed values last submitted by onLogin; loadBasicData copies them into the Account and the
	 * preferences after success.
	 */
	String account;
	String pwd;
	
	View cover;
	
	/**
	 * True when started with the "auto" extra; it hides progress dialogs and keeps the cover
	 * shown, and processError sets it back to false.
	 */
	private boolean isAuto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupInitViews();
	}

	private void setupInitViews() {
		username = (EditText) this.findViewById(R.id.username);
		password = (EditText) this.findViewById(R.id.password);
		cover=this.findViewById(R.id.cover);
		// Read before the preferences are handled because the auto-login branch below depends on
		// it.
		isAuto = getIntent().getBooleanExtra("auto", false);
		autoLogin = (CheckBox) this.findViewById(R.id.autoLogin);
		login = (Button) this.findViewById(R.id.login);
		login.setOnClickListener(onClickListener);

		Button register = (Button) findViewById(R.id.register);
		register.setText(Html.fromHtml("<a href=\"#\">新用户注册</a>"));
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		// A missing key counts as true, so removing "auto_login" still leaves the box checked on
		// the next launch.
		boolean autoLog = pref.getBoolean("auto_login", true);
		autoLogin.setChecked(autoLog);

		String account = pref.getString("account", null);
		username.setText(account);
		
		if(autoLog){
			final String pwd = pref.getString("password", null);
			password.setText(pwd);
			// With either value empty, both keys are cleared and no login is attempted. For
			// example, after a login with the box unchecked the password was removed, so the box
			// shows checked but this branch runs.
			if(TextUtils.isEmpty(pwd) || TextUtils.isEmpty(account)){
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("password");
				editor.remove("auto_login");
				editor.commit();
			}else{
				// Only an auto launch locks the form; a plain launch with saved credentials still
				// logs in at once, but with dialogs shown.
				if(isAuto){
					cover.setVisibility(View.VISIBLE);
					username.setEnabled(false);
					password.setEnabled(false);
				}
				// onLogin reads the fields that were just filled from the preferences.
				onLogin();
			}
		}
		// Runs whatever autoLog was, so a non-auto launch always ends with the form usable.
		if(!isAuto){
			cover.setVisibility(View.GONE);
			username.setEnabled(true);
			password.setEnabled(true);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				onLogin();
				break;
			}
		}
	};

	/**
	 * Also the retry entry point: it re-reads the current field text, stores it for loadBasicData
	 * and starts the login task only when check passes.
	 */
	private void onLogin() {
		String u = username.getText().toString().trim();
		String p = password.getText().toString().trim();
		this.account = u;
		this.pwd = p;
		boolean result = check(u, p);
		if (result) {
			login(u, p);
		}
	}

	public static class LoginData {
		public String username;
		public String password;
	}

	/**
	 * Replaced by a new task on each attempt.
	 */
	private AsyncTask<LoginData, Void, RequestResult> loginTask;

	private void login(final String u, final String p) {
		final LoginData data = new LoginData();
		data.username = u;
		data.password = p;
		loginTask = new AsyncTask<LoginData, Void, RequestResult>() {

			protected void onPreExecute() {
				super.onPreExecute();
				if(!isAuto){
					showDialog(DIALOG_LOGIN);
				}
			};

			@Override
			protected RequestResult doInBackground(LoginData... params) {
				LoginData data = params[0];
				String username = data.username;
				String password = data.password;
				JSONObject param = new JSONObject();
				// Created up front so a JSONException returns a result marked
				// RESULT_INTERNAL_ERROR rather than null.
				RequestResult r = new RequestResult();

				String url = GlobalConstant.LOGIN_URL;
				try {
					param.put("account", URLEncoder.encode(username));
					param.put("password", URLEncoder.encode(password));
					r = NetHelper.get(url, param, true);
				} catch (JSONException e) {
					e.printStackTrace();
					r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
				return r;
			}

			
			protected void onPostExecute(RequestResult result) {
				if (!isAuto) {
					dismissDlg(DIALOG_LOGIN);
				}
				// Login success only starts the second step; the login response data itself is not
				// read here.
				if (!result.hasError(LoginActivity.this)) {
					loadBasicData();
				} else {
					processError(result);
				}
			};
		};

		loginTask.execute(data);
	}

	/**
	 * Exceptions from the view calls are swallowed so the error is still reported. A retryable
	 * error offers a confirm whose retry reruns onLogin with whatever the fields hold; any other
	 * error shows a toast.
	 */
	private void processError(RequestResult result) {
		try{
			username.setEnabled(true);
			password.setEnabled(true);
			cover.setVisibility(View.GONE);
			isAuto=false;
		}catch(Exception e){}
		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?", new BaseActivity.OnConfirmListener() {

				@Override
				public void onRetry() {
					onLogin();
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			Toast.makeText(this, "登录失败," + result.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	private AsyncTask<Void, Void, RequestResult> loadDataTask;
	
	private void loadBasicData(){
		// Taken from the intent, not from isAuto, so processError resetting isAuto does not change
		// which dialogs this task handles.
		final boolean auto = getIntent().getBooleanExtra("auto", false);
		loadDataTask=new AsyncTask<Void, Void, RequestResult>(){
			protected void onPreExecute() {
				super.onPreExecute();
				if (!auto) {
					showDialog(DIALOG_FETCH_INFO);
				}
			};
			@Override
			protected RequestResult doInBackground(Void... params) {
				return NetHelper.get(GlobalConstant.FETCH_BASIC_INFO_URL, null, true);
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				// The account name is written on both paths, so the username is prefilled next
				// time even after a failure.
				SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
				editor.putString("account", account);
				if(!result.hasError(LoginActivity.this)){
					try{
						//保存帐号密码
						Account account = Account.parseSimple(result.data);
						AccountManager.getInstance().setLoggedAccount(account);
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						
						// The stored credentials are the ones onLogin submitted, not values from
						// the response.
						account.account = LoginActivity.this.account;
						account.pwd = LoginActivity.this.pwd;
						
						//设置账号的区域设置
						editor.putString("region_id", account.intenArea);
						editor.putString("region_name", account.intenAreaName);
						
						//保存登录过的账户信息（即自动登录的账户信息）
						if (autoLogin.isChecked()) {
							editor.putBoolean("auto_login", true);
							editor.putString("password", account.pwd);
						} else {
							//停用自动登录功能
							editor.remove("auto_login");//不设置的话就是默认是要自动登录的
							editor.remove("password");
						}
						
						editor.commit();
						
						SyncManager.getInstance().syncMsgStauts(LoginActivity.this);
						
						Intent data = new Intent();
						// The "logged" extra lets the caller tell that a login completed.
						data.putExtra("logged", true);
						setResult(RESULT_OK, data);
						finish();
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					processError(result);
					// Dropping the saved password and flag means a failed fetch stops auto-login
					// on later launches.
					editor.remove("auto_login");
					editor.remove("password");
					editor.commit();
				}
				if (!auto) {
					dismissDlg(DIALOG_FETCH_INFO);
				}else if(isAuto){// processError left auto mode: the screen stays for a retry
					finish();
				}
			}
		};
		loadDataTask.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id returns null.
		ProgressDialog dialog = null;
		switch (id) {
		case DIALOG_LOGIN:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage("登录中 ...");
			break;
		case DIALOG_FETCH_INFO:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage("读取基本资料中 ...");
			break;
		}
		return dialog;
	}

	/**
	 * Only checks for empty values, stopping at the first one with a toast.
	 */
	private boolean check(String u, String p) {
		if (TextUtils.isEmpty(u)) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(p)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void onRegister(View view) {
			// Closing the login screen means going back from registration does not return here.
			ActionHelper.startRegisterActivity(this, false, 0);
			finish();
	}

	@Override
	protected void setupLabel() {
		this.labelIcon.setImageResource(R.drawable.icon_login);
		label.setText("用户登录");
	}

	/**
	 * Leaves the bottom bar as TemplateActivity set it up.
	 */
	@Override
	protected void setupBottomBar() {
	}

}
