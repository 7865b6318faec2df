/*
 * Edits the free-text education history of the logged-in user. bindData fills the text box from
 * the cached account's eduInfo. The save button trims the text, refuses empty input, URL-encodes
 * it and sends it under "education" with NetHelper.get on an AsyncTask behind a progress dialog.
 * On success the unencoded text and the returned completeness are written back to the cached
 * Account and the screen closes.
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

public class UpdateEduActivity extends LoginRequiredActivity{

	/**
	 * Id of the submit progress dialog; onCreateDialog hands every other id to the superclass.
	 */
	public static final int DIALOG_SUBMIT = 1;
	
	EditText content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		bindData();
	}

	private void bindData()
	{
		Account account = AccountManager.getInstance().getLoggedAccount();
		content.setText(account.eduInfo);
	}
	
	private void setupInitViews()
	{
		setContentView(R.layout.activity_update_edu);
		content = (EditText)this.findViewById(R.id.content);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setupLabel() {
		this.label.setText("我的 > 教育经历");
		this.labelIcon.setImageResource(R.drawable.icon_mine);
	}
	
	@Override
	protected void setupBottomBar() {
		this.selectTab(3);
	}

	/**
	 * Left empty because the data is already bound in onCreate.
	 */
	@Override
	protected void onLoginSucceed() {
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_SUBMIT:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage("提交中...");
			progressDialog.setIndeterminate(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void onSave()
	{		
		final String text = content.getText().toString().trim();
		// Empty or whitespace-only text is rejected with a toast and no request is sent, so this
		// screen cannot clear the education field.
		if (TextUtils.isEmpty(text))
		{
			Toast.makeText(this, "请填写内容，或按返回取消更改", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Encoded once on the UI thread; the background task captures this effectively final
		// local.
		String encoded = URLEncoder.encode(text);
		
		new AsyncTask<Void, Void, RequestResult>(){

			@Override
			protected void onPreExecute() {
				UpdateEduActivity.this.showDialog(DIALOG_SUBMIT);
			}
			
			@Override
			protected RequestResult doInBackground(Void... params) {
					// Starts from a fresh result so that an exception while building or sending
					// the request still returns an internal-error result instead of null.
					RequestResult result = new RequestResult();
					
				try
				{
					JSONObject data = new JSONObject();
					data.put("education", encoded);
					
					result = NetHelper.get(GlobalConstant.UPDATE_EDU, data); 
					
				}
				catch(Exception ex)
				{
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					ex.printStackTrace();
				}		
				
				return result;
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				dismissDlg(DIALOG_SUBMIT);
				
				if(!result.hasError(UpdateEduActivity.this )){
					Account account = AccountManager.getInstance().getLoggedAccount();
					try 
					{
						JSONObject o = result.data;
						
						account.eduInfo = text;
						// Unlike optInt, getInt throws when "total" is missing. eduInfo is
						// assigned before this line, so in that case the cached text is updated
						// while the screen stays open with the internal-error toast.
						account.completity = o.getInt("total");
						
						Toast.makeText(UpdateEduActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					catch(Exception ex)
					{
						// A throwaway result is built only to get the message text for
						// RESULT_INTERNAL_ERROR.
						RequestResult r = new RequestResult();
						r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
						Toast.makeText(UpdateEduActivity.this, r.getMessage(), Toast.LENGTH_SHORT).show();		
					}
				}
				else
				{
					Toast.makeText(UpdateEduActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			};
		}.execute();
	}
	
	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		// The right button saves, and the left button closes without saving.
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
}
