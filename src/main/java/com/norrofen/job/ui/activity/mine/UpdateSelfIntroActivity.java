/*
 * Edits the Account's introduction text for the logged-in user. onCreate inflates the layout, then
 * copies the cached introduction into the EditText. Saving trims and validates the text,
 * URL-encodes it and posts it from a background AsyncTask behind a progress dialog. A successful
 * reply stores the plain text and the returned total in the cached Account and closes the screen.
 * Any failure shows a toast and leaves the screen open.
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

public class UpdateSelfIntroActivity extends LoginRequiredActivity {

	EditText content;
	/**
	 * Dialog id shown before the request and dismissed in onPostExecute; onCreateDialog builds the
	 * matching progress dialog.
	 */
	public static final int DIALOG_SUBMIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		bindData();
	}
	/**
	 * Depends on setupInitViews having run first to assign content.
	 */
	private void bindData() {
		Account account = AccountManager.getInstance().getLoggedAccount();
		content.setText(account.introduction);
	}
	private void setupInitViews() {
		setContentView(R.layout.activity_update_selfintro);
		content = (EditText) findViewById(R.id.content);
	}
	@Override
	protected void onResume() {
		super.onResume();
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
	
	/**
	 * Trimming happens before the empty check, so input of spaces only counts as empty and is
	 * refused without a request.
	 */
	private void onSave() {
		final String text = content.getText().toString().trim();
		
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "请填写内容，或按返回取消更改", Toast.LENGTH_SHORT).show();
			return;
		}
		// The deprecated URLEncoder.encode(String) uses the platform default charset and encodes a
		// space as '+', for example "hi there" becomes "hi+there".
		final String intro = URLEncoder.encode(text);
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
					obj.put("introduction", intro);
					res = NetHelper.get(GlobalConstant.UPDATE_SELF_INTRO, obj);
				} catch (Exception e) {
					// A local failure is marked with the error code on the res built above, so it
					// reaches the same toast path as a server error.
					res.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				// Closed before checking the result, so it never outlives the request.
				dismissDlg(DIALOG_SUBMIT);
				if(!result.hasError(UpdateSelfIntroActivity.this)) {
					Account account = AccountManager.getInstance().getLoggedAccount();
					try {
						final JSONObject json = result.data;
						// The unencoded trimmed text is cached, not the encoded copy. introduction
						// is set before total is read, so a reply without total still changes it
						// before the error toast appears.
						account.introduction = text;
						account.completity = json.getInt("total");
						Toast.makeText(UpdateSelfIntroActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						finish();
					} catch (Exception e) {
						// RESULT_INTERNAL_ERROR is used only to get the generic failure message.
						RequestResult requestResult = new RequestResult();
						requestResult.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
						Toast.makeText(UpdateSelfIntroActivity.this, requestResult.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else {
					// The screen stays open with the user's text so they can save again.
					Toast.makeText(UpdateSelfIntroActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
		}.execute();
	}
	
	@Override
	protected void setupLabel() {
		label.setText("我的 > 自我介绍");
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
