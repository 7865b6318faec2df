package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.util.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDelegateActivity extends LoginRequiredActivity{
	public static final int DIALOG_CHANGE_DELEGATE = 1;

	RadioButton yes;
	RadioButton no;
	
	/**
	 * Holds "Y" or "N" and is what save sends; the "Y" default only stands when the account's
	 * entrust is exactly "Y".
	 */
	private String selectValue = "Y";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	private void setupInitViews() {
		setContentView(R.layout.activity_change_delegate);
		yes = (RadioButton) findViewById(R.id.radioYes);
		no = (RadioButton) findViewById(R.id.radioNo);
		
		Account account = AccountManager.getInstance().getLoggedAccount();
		// Only an exact "Y" checks yes; null or any other value checks no.
		if (account.entrust!=null && account.entrust.equals("Y")) {
			yes.setChecked(true);
		}else {
			no.setChecked(true);
			selectValue = "N";
		}
	}

	@Override
	protected void setupLabel() {
		label.setText("我的 > 委托投递");
		labelIcon.setImageResource(R.drawable.icon_mine);
	}

	@Override
	protected void setupBottomBar() {
		selectTab(3);
	}

	/**
	 * Nothing to do here: the radios are already set from the cached account in onCreate.
	 */
	@Override
	protected void onLoginSucceed() {

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CHANGE_DELEGATE:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage("修改中...");
			progress.setIndeterminate(true);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	

	/**
	 * Shared click handler for both radios; any other view id leaves selectValue unchanged.
	 */
	public void onCheck(View v) {
		switch (v.getId()) {
		case R.id.radioYes:
			selectValue = "Y";
			break;
		case R.id.radioNo:
			selectValue = "N";
			break;

		default:
			break;
		}
	}

	public void save(View v) {
		final String value = selectValue;
		new AsyncTask<Void, Void, RequestResult>() {

			protected void onPreExecute() {
				showDialog(DIALOG_CHANGE_DELEGATE);
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				JSONObject data = new JSONObject();
				// Created up front so the catch block has an object to mark if put throws before
				// NetHelper.get returns.
				RequestResult result = new RequestResult();
				try {
					// The choice as it stood when save was tapped, not as the radios stand now.
					data.put("todo", value);
					result = NetHelper
							.get(GlobalConstant.DELEGATE_URL, data);
				} catch (JSONException e) {
					e.printStackTrace();
					// RESULT_INTERNAL_ERROR marks a local JSON failure so hasError in onPostExecute
					// reports it like a server error.
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
				return result;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				// Dismissed before the branch so the dialog closes on success and on error alike.
				dismissDlg(DIALOG_CHANGE_DELEGATE);
				if (!result.hasError(ChangeDelegateActivity.this)) {
					Toast.makeText(ChangeDelegateActivity.this, "修改成功",
							Toast.LENGTH_SHORT).show();
					Account account = AccountManager.getInstance().getLoggedAccount();
					// Keeps the cached account in step with the server without a refetch; on error
					// the cache keeps the old value.
					account.entrust = value;
					finish();
				} else{
					Toast.makeText(ChangeDelegateActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}.execute();
	}

}
