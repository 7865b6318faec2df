/*
 * Collects a user's resume details, submits them, then signs the user in again and reloads their
 * account. The details are name, phone, sex, work history text, a category and four spinner
 * choices. Pressing save runs onSave, which validates the form and sends it in a background task.
 * On success it chains into login and then loadBasicData, each started from the previous task's
 * onPostExecute. The DIALOG_SUBMIT progress dialog is shown once at the start of the chain and
 * dismissed on each failure branch or when the final load returns. The chosen category id travels
 * from onActivityResult to onSave in the category button's tag.
 */
package com.norrofen.job.ui.activity.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.SyncManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.controller.adapter.KeyValueArrayAdapter;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FillUserInfoActivity extends TemplateActivity implements View.OnClickListener {
	
	/**
	 * Dialog id handled by onCreateDialog. It is used with showDialog and dismissDlg around the
	 * whole submit, login and load chain.
	 */
	private static final int DIALOG_SUBMIT = 1;
	
	/**
	 * Holds only the latest submit task; another save press replaces the reference and leaves any
	 * earlier task running.
	 */
	private AsyncTask<Void, Void, RequestResult> task;
	
	EditText name;
	EditText phone;
	RadioButton male;
	EditText exp;
	Button selectCategory;
	Spinner workExperience;
	Spinner degreeList;
	Spinner status;
	Spinner salary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}
	
	/**
	 * Each spinner gets a KeyValueArrayAdapter over a string array resource. onSave later sends
	 * the adapter's item id for the selected entry, not its displayed text.
	 */
	private void setupInitViews() {
		setContentView(R.layout.activity_fill_userinfo);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		male = (RadioButton) findViewById(R.id.male);
		exp = (EditText) findViewById(R.id.exp);
		
		selectCategory = (Button) findViewById(R.id.selectCategory);
		selectCategory.setOnClickListener(this);
		
		// 工作年限
		workExperience = (Spinner) findViewById(R.id.workExperience);
		String[] works = getResources().getStringArray(R.array.arr_working_experience);
		KeyValueArrayAdapter workAdapter = 
				new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, works);
		workExperience.setAdapter(workAdapter);
		
		// 学历
		degreeList = (Spinner) findViewById(R.id.degree);
		String[] degrees = getResources().getStringArray(R.array.arr_degree);
		KeyValueArrayAdapter degreeAdapter =
				new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, degrees);
		degreeList.setAdapter(degreeAdapter);
		
		// 当前状态
		status = (Spinner) findViewById(R.id.status);
		String[] sta = getResources().getStringArray(R.array.arr_current_status);
		KeyValueArrayAdapter statusAdapter =
				new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, sta);
		status.setAdapter(statusAdapter);
		
		// 期望薪资
		salary = (Spinner) findViewById(R.id.salary);
		String[] sa = getResources().getStringArray(R.array.arr_salary);
		KeyValueArrayAdapter salaryAdapter = 
				new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, sa);
		salary.setAdapter(salaryAdapter);

	}
	
	@Override
	protected void setupLabel() {
		label.setText("填写简历");
		labelIcon.setImageResource(R.drawable.icon_login);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		// Indeterminate progress dialog that stays up across the three chained requests.
		case DIALOG_SUBMIT:
			ProgressDialog pDlg = new ProgressDialog(this);
			pDlg.setMessage("提交中...");
			pDlg.setIndeterminate(true);
			dlg = pDlg;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	};

	@Override
	protected void setupBottomBar() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectCategory:
			// 选择类目
			ActionHelper.startSelectCategoryActivity(this, null, true, SelectCategoryActivity.REQUEST_SELECT_CATEGORY);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts on any non-null result intent for this request. The category_id extra is looked up
		// in the local category table; if a row is found, its name is shown and the id is kept in
		// the button's tag for onSave.
		if (requestCode == SelectCategoryActivity.REQUEST_SELECT_CATEGORY) {
			if (data != null) {
				String categoryID = data.getStringExtra("category_id");
				Category c = new CategoryDB().getCategory(categoryID);
				if (c != null) {
					selectCategory.setText(c.name);
					selectCategory.setTag(categoryID);
				}
			}
		}
	}
	
	/**
	 * Also the retry entry point: processError calls it with a null view, so it rereads every
	 * field and restarts from the fill-info request.
	 */
	public void onSave(View v) {
		final String n = name.getText().toString().trim();
		final String p = phone.getText().toString().trim();
		final String s = male.isChecked() ? "M" : "F";
		String w = exp.getText().toString().trim();
		// Work history is URL-encoded only when non-empty, so check still sees an empty string and
		// rejects it. Name and phone are encoded later, inside the task.
		if (!TextUtils.isEmpty(w)) {
			w = URLEncoder.encode(w);
		}
		final String work = w;
		// Spinner ids become decimal strings; for example, an id of 2 is sent as "2".
		final String edu = degreeList.getSelectedItemId() + "";
		final String workLength = workExperience.getSelectedItemId() + "";
		// Null until a category has been picked in onActivityResult; org.json's put with a null
		// value leaves the key out.
		final String category = (String) selectCategory.getTag();
		final String stat = status.getSelectedItemId() + "";
		final String sal = salary.getSelectedItemId() + "";
		
		// Nothing is sent when check fails; it has already shown a toast saying why.
		if (check(n, p, w)) {
			task = new AsyncTask<Void, Void, RequestResult>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showDialog(DIALOG_SUBMIT);
				}
				@Override
				protected RequestResult doInBackground(Void... params) {
					RequestResult r = new RequestResult();
					JSONObject param = new JSONObject();
					// A JSONException skips the request and marks the result as an internal error,
					// so onPostExecute still gets a result to handle.
					try {
						param.put("name", URLEncoder.encode(n));
						param.put("phone", URLEncoder.encode(p));
						param.put("sex", s);
						param.put("education", edu);
						param.put("workLength", workLength);
						param.put("jobStatus", stat);
						param.put("jobIntensionPosition", category);
						param.put("expectationSalary", sal);
						param.put("experience", work);
						r = NetHelper.get(GlobalConstant.REGISTER_FILL_INFO_URL, param);
					} catch (JSONException e) {
						e.printStackTrace();
						r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					}
					return r;
				}
				@Override
				protected void onPostExecute(RequestResult result) {
					// On success the account and password already held by AccountManager are used
					// to log in again, and the dialog stays open for that step.
					if (!result.hasError(FillUserInfoActivity.this)) {
						Account loggedAccount = AccountManager.getInstance().getLoggedAccount();
						if (loggedAccount != null) {
							login(loggedAccount.account, loggedAccount.pwd);
						}
					} else {
						dismissDlg(DIALOG_SUBMIT);
						Toast.makeText(FillUserInfoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Returns true only when all three strings are non-empty. Otherwise it shows one toast for the
	 * first empty field, checked in the order name, phone, work history.
	 */
	private boolean check(String n, String p, String w) {
		boolean result = false;
		if (TextUtils.isEmpty(n)) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(p)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(w)) {
			Toast.makeText(this, "请填写工作经历", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Second step of the chain: logs in through LOGIN_URL, passing true as NetHelper.get's extra
	 * argument. On success it hands the same credentials to loadBasicData.
	 */
	private void login(final String accountName, final String pwd) {
		LoginActivity.LoginData data = new LoginActivity.LoginData();
		data.username = accountName;
		data.password = pwd;
		AsyncTask<LoginActivity.LoginData, Void, RequestResult> loginTask = 
				new AsyncTask<LoginActivity.LoginData, Void, RequestResult>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected RequestResult doInBackground(LoginActivity.LoginData... params) {
				
				LoginActivity.LoginData data = params[0];
				String username = data.username;
				String password = data.password;
				JSONObject param = new JSONObject();
				RequestResult r = new RequestResult();
				try {
					param.put("account", URLEncoder.encode(username));
					param.put("password", URLEncoder.encode(password));
					r = NetHelper.get(GlobalConstant.LOGIN_URL, param, true);
				} catch (JSONException e) {
					e.printStackTrace();
					r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
				return r;
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				if (!result.hasError(FillUserInfoActivity.this)) {
					loadBasicData(accountName, pwd);
				} else {
					// Failure here closes the dialog and goes to processError, whose retry
					// restarts from onSave rather than from this login.
					dismissDlg(DIALOG_SUBMIT);
					processError(result);
				}
			}
		};
		loginTask.execute(data);
	}
	
	/**
	 * Final step: fetches the account details from FETCH_BASIC_INFO_URL and closes the dialog
	 * first, whatever the outcome.
	 */
	private void loadBasicData(final String accountName, final String pwd) {
		AsyncTask<Void, Void, RequestResult> loadDataTask = new AsyncTask<Void, Void, RequestResult>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected RequestResult doInBackground(Void... params) {
				return NetHelper.get(GlobalConstant.FETCH_BASIC_INFO_URL, null, true);
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				dismissDlg(DIALOG_SUBMIT);
				SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
				if (!result.hasError(FillUserInfoActivity.this)) {
					try {
						// parseSimple builds an Account from the response data. After it is handed
						// to AccountManager, the login name and password passed into this method
						// are set on that same object.
						Account account = Account.parseSimple(result.data);
						AccountManager.getInstance().setLoggedAccount(account);
						
						account.account = accountName;
						account.pwd = pwd;
						
						// 保存意向地区
						editor.putString("region_id", account.intenArea);
						editor.putString("region_name", account.intenAreaName);
						editor.commit();
						
						// The activity is finished before the sync, toast and next activity start;
						// those calls still use it as their context.
						finish();
						
						// 同步消息状态
						SyncManager.getInstance().syncMsgStauts(FillUserInfoActivity.this);
						
						Toast.makeText(FillUserInfoActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						
						ActionHelper.startRecommendActivity(FillUserInfoActivity.this);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					processError(result);
				}
			}
		};
		loadDataTask.execute();
	}
	
	/**
	 * Retryable errors ask for confirmation with the message and a retry prompt; confirming
	 * resubmits the whole form through onSave, and cancelling does nothing. Other errors show a
	 * toast with a failure notice in front of the message.
	 */
	private void processError(RequestResult result) {
		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?", new BaseActivity.OnConfirmListener() {
				@Override
				public void onRetry() {
					onSave(null);
				}
				@Override
				public void onCancel() {
					
				}
			});
		} else {
			Toast.makeText(FillUserInfoActivity.this, "填写基本信息失败," + result.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

}
