/*
 * Acts as the app's start screen for job search. It shows first-level job categories from the
 * local database under a keyword search header, and login and register buttons when no one is
 * signed in. If no account is logged in and credentials are saved with auto-login on, it logs in
 * through two chained requests, the login call and then a basic-info fetch. It then registers the
 * account, sets GlobalConstant.isAutoLogged and opens the recommendation screen. Choosing a
 * category or logging in manually also leads to other screens, through activity results.
 */
package com.norrofen.job.ui.activity.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.SyncManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.controller.adapter.CategoryAdapter;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;
import com.mobclick.android.MobclickAgent;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends TemplateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView jobCategories; // 职业分类
	Button login; // 登录
	Button register; // 注册
	EditText keyword; // 关键字
	Button search; // 搜索

	CategoryAdapter adapter;
	View loginLay;

	/**
	 * Dialog id for the progress dialog that stays up through both login requests.
	 */
	public static final int DIALOG_LOGIN = 0;
	long lastEventTime;
	/**
	 * Set when a back press comes within 3000 ms of the previous one; see onKeyDown.
	 */
	boolean isExiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setupInitViews();
		bindList();

		// 友盟更新
		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.update(this);

		// The flag is cleared before any login attempt, so it becomes true only when this screen's
		// automatic login finishes; RecommendActivity reads it to decide its back-key behaviour.
		GlobalConstant.isAutoLogged = false;
		initLogin();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Unlike RecommendActivity, every back press here goes through the double-press check: a
		// first press shows a toast, and a second one within 3000 ms closes every activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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

	private void initLogin() {

		// Automatic login runs only when no account is logged in, auto_login is on (it defaults to
		// true) and both the saved account and password are non-empty.
		Account a = AccountManager.getInstance().getLoggedAccount();
		if (a == null) {
			SharedPreferences pref = getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			boolean autoLog = pref.getBoolean("auto_login", true);
			String account = pref.getString("account", null);
			String pwd = pref.getString("password", null);

			if (autoLog) {
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
					login(account, pwd);
				}
			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		ProgressDialog dialog = null;

		switch (id) {
		case DIALOG_LOGIN:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage("登录中 ...");
			break;

		default:

			break;

		}

		// Unknown ids give null.
		return dialog;
	}

	private void login(final String u,final String p) {
		LoginActivity.LoginData data = new LoginActivity.LoginData();
		data.username = u;
		data.password = p;

		// The dialog shown here is not dismissed on success; loadBasicData's onPostExecute closes
		// it after the second request.
		AsyncTask<LoginActivity.LoginData, Void, RequestResult> loginTask = new AsyncTask<LoginActivity.LoginData, Void, RequestResult>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_LOGIN);

			}

			@Override
			protected RequestResult doInBackground(LoginActivity.LoginData... params) {
				LoginActivity.LoginData data = params[0];
				String username = data.username;
				String password = data.password;
				JSONObject param = new JSONObject();
				RequestResult r = new RequestResult();
				try {
					// URLEncoder.encode(String) encodes with the platform's default charset.
					param.put("account", URLEncoder.encode(username));
					param.put("password", URLEncoder.encode(password));
					r = NetHelper
							.get(GlobalConstant.LOGIN_URL,
									param, true);
				} catch (JSONException e) {
					e.printStackTrace();
					r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}

				return r;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (result.hasError(SearchActivity.this)) {
					dismissDlg(DIALOG_LOGIN);
					processError(result);
				} else {
					// The raw u and p are passed on, so the account object built from the second
					// reply can keep them.
					loadBasicData(u,p);
				}
			}
		};

		loginTask.execute(data);

	}

	/**
	 * Runs only after a successful login call and fetches the account's basic data with no
	 * parameters.
	 */
	private void loadBasicData(final String u,final String p) {
		AsyncTask<Void, Void, RequestResult> loadDataTask = new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected RequestResult doInBackground(Void... params) {

				return NetHelper
						.get(GlobalConstant.FETCH_BASIC_INFO_URL,
								null, true);
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				dismissDlg(DIALOG_LOGIN);
				if (result.hasError(SearchActivity.this)) {
					processError(result);
				} else {
					try {

						// Once the account is registered, the stored credentials, the isAutoLogged
						// flag, the jump to recommendations and the message-status sync follow. If
						// parsing throws, the exception is only printed and the user stays on this
						// screen.
						Account account = Account.parseSimple(result.data);
						// 记住用户名和密码
						AccountManager.getInstance().setLoggedAccount(account);
						Toast.makeText(SearchActivity.this, "登录成功",
								Toast.LENGTH_SHORT).show();
						account.account=u;
						account.pwd=p;
						GlobalConstant.isAutoLogged = true;
						
						// 获取intentPosition后转跳页面
						ActionHelper.startRecommendActivity(SearchActivity.this);

						SyncManager.getInstance().syncMsgStauts(
								SearchActivity.this);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}
		};
		loadDataTask.execute();
	}

	/**
	 * Retrying calls initLogin, which reads the credentials from preferences again instead of
	 * reusing the ones just tried. Cancel does nothing, because the dialog is already dismissed by
	 * then.
	 */
	private void processError(final RequestResult result) {
		if (result.isRetryable()) {
			showConfirm((result.getMessage() + "，是否重试?"),
					new BaseActivity.OnConfirmListener() {

						@Override
						public void onRetry() {
							initLogin();

						}

						@Override
						public void onCancel() {

						}
					});
		} else {

			Toast.makeText(this, "登录失败," + result.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void setupInitViews() {
		setContentView(R.layout.activity_search);

		jobCategories = (ListView) findViewById(R.id.jobCategories);
		jobCategories.setOnItemClickListener(this);

		// The header view, with the keyword field and search button, becomes list position 0;
		// onItemClick relies on that offset.
		View view = getLayoutInflater().inflate(R.layout.view_search_header,
				null);
		jobCategories.addHeaderView(view);

		loginLay = findViewById(R.id.loginLay);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(this);
		keyword = (EditText) findViewById(R.id.keyword);
	}

	/**
	 * Called after setupInitViews, so the header is already added before the adapter is set.
	 */
	private void bindList() {
		CategoryDB db = new CategoryDB();
		List<Category> categories = db.getCategoryLevel1();
		adapter = new CategoryAdapter(this, 0, categories);
		jobCategories.setAdapter(adapter);
	}

	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		titleBar.setLeftButtonVisible(false);
		selectField.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_search);
		label.setText("搜索职位");
	}

	@Override
	protected void setupBottomBar() {
		selectTab(0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login: // 登录
			onLogin();
			break;

		case R.id.register: // 注册
			onRegister();
			break;

		case R.id.search: // 搜索
			onSearch();
			break;
		}

	}

	private void onRegister() {
		ActionHelper.startRegisterActivity(this, false, 0);
	}

	private void onSearch() {
		// The keyword is trimmed, so input made only of spaces counts as empty and shows a toast
		// instead of searching.
		String keyword = this.keyword.getText().toString().trim();

		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);
			ActionHelper.startSearchResultActivity(this, bundle);
		}
	}

	private void onLogin() {

		// The result comes back in onActivityResult under REQUEST_LOGIN.
		ActionHelper.startLoginActivity(this, true, GlobalConstant.REQUEST_LOGIN);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, for example after LoginActivity, so the login and
		// register row hides as soon as an account is logged in.
		if (AccountManager.getInstance().isLoggedIn()) {
			loginLay.setVisibility(View.GONE);
		} else {
			loginLay.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SelectCategoryActivity.REQUEST_SELECT_CATEGORY) {
			// 转跳到搜索职业界面
			if (data != null) {
				// The category chosen on the selection screen goes to the result screen as
				// "category_id".
				String categoryID = data.getStringExtra("category_id");

				Bundle d = new Bundle();
				d.putString("category_id", categoryID);
				ActionHelper.startSearchResultActivity(this, d);

			}
		} else if (requestCode == GlobalConstant.REQUEST_LOGIN) {
			// The recommendation screen opens only when the result is OK and the "logged" extra is
			// true.
			if (resultCode == Activity.RESULT_OK) {
				// 登录成功后转跳到推荐界面
				if (data != null) {
					boolean logged = data.getBooleanExtra("logged", false);
					if (logged) {
						ActionHelper.startRecommendActivity(this);
					}
				}

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long arg3) {
		// position 0 is the search header view
		if (pos < 1) {
			return;
		}
		// The header takes position 0, so list position 3 maps to adapter item 2.
		Category c = adapter.getItem(pos - 1);
		ActionHelper.startSelectCategoryActivity(this, c.categoryID, true,
				SelectCategoryActivity.REQUEST_SELECT_CATEGORY);

	}

	
}
