/*
 * Edits the Account's workInfo text for the logged-in user. onCreate inflates the layout and fills
 * the EditText from the cached Account. Save trims the text and rejects an empty value. It then
 * URL-encodes the text and sends it under the key experience from a background AsyncTask, with a
 * progress dialog shown meanwhile. Success writes the plain text and the returned total into the
 * cached Account and closes the screen; failure leaves it open with a toast.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.NetHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class UpdateWorkExpActivity extends LoginRequiredActivity {

	EditText content;
	/**
	 * Used with showDialog and dismissDlg around the request; onCreateDialog turns it into the
	 * progress dialog.
	 */
	public static final int DIALOG_SUBMIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		bindData();
	}
	/**
	 * Runs after setupInitViews, which assigns content.
	 */
	private void bindData() {
		Account account = AccountManager.getInstance().getLoggedAccount();
		content.setText(account.workInfo);
	}
	private void setupInitViews() {
		setContentView(R.layout.activity_update_workexp);
		content = (EditText) findViewById(R.id.content);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
		case DIALOG_SUBMIT:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage("提交中...");
			loadingDialog.setIndeterminate(true);
			break;
			
		default :
			dialog = super.onCreateDialog(id);
			break;
		
		}
		return dialog;
	}
	
	private void onSave() {
		// Example: "\n  text \n" trims to "text". Whitespace-only input becomes empty and is
		// stopped by the check below with no request.
		final String text = content.getText().toString().trim();
		
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "请填写内容，或按返回取消更改", Toast.LENGTH_SHORT).show();
			return;
		}
		// The single-argument URLEncoder.encode uses the platform default charset and maps spaces
		// to '+'. The encoded copy is sent, while the Account later gets the trimmed original.
		final String encoded = URLEncoder.encode(text);
		new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_SUBMIT);
			}
			
			@Override
			protected RequestResult doInBackground(Void... params) {
				RequestResult res = new RequestResult();
				try {
					JSONObject obj = new JSONObject();
					obj.put("experience", encoded);
					res = NetHelper.get(GlobalConstant.UPDATE_WORK, obj);
				} catch (Exception e) {
					// The res made above keeps this code, so onPostExecute shows the matching
					// message the same way it shows a server error.
					res.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				// Closed first so it is gone whatever the outcome.
				dismissDlg(DIALOG_SUBMIT);
				if(!result.hasError(UpdateWorkExpActivity.this)) {
					Account account = AccountManager.getInstance().getLoggedAccount();
					try {
						final JSONObject json = result.data;
						// workInfo is assigned before total is read, so a reply without total
						// still updates the cached text even though the error toast is shown.
						account.workInfo = text;
						account.completity = json.getInt("total");
						Toast.makeText(UpdateWorkExpActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						finish();
					} catch (Exception e) {
						// RESULT_INTERNAL_ERROR here only supplies the generic failure message for the toast.
						RequestResult requestResult = new RequestResult();
						requestResult.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
						Toast.makeText(UpdateWorkExpActivity.this, requestResult.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					// The screen stays open so the user can edit and save again.
					Toast.makeText(UpdateWorkExpActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					 
				} 
				  
			}
		}.execute();
	}
	
	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		titleBar.setRightButtonVisible(true);
		titleBar.setRightButtonText("保存");
		titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
			
			@Override
			public void onRightButtonClicked() {
				onSave();
			}
			
			@Override
			public void onLeftButtonClicked() {
				finish();
			}
		});
	}
	
	@Override
	protected void setupLabel() {
		label.setText("我的 > 工作经历");
		labelIcon.setImageResource(R.drawable.icon_mine);
	}
	
	@Override
	protected void setupBottomBar() {
		selectTab(3);
	}
	

	@Override
	protected void onLoginSucceed() {
		
	}
}
