/*
 * Lets the logged-in user pick one of three status codes, 1 to 3, kept in the cached account's
 * openResume field. setupInitViews checks the radio for the stored code, onCheck follows later
 * taps, and onSave sends the chosen code as "openStatus" to the status URL on a background thread
 * behind a progress dialog. On success the code is written into the cached account and the screen
 * closes; on error a toast shows the message and the screen stays open.
 */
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

public class ChangeStatusActivity extends LoginRequiredActivity {
	public static final int DIALOG_CHANGE_STATUS = 1;

	RadioButton radioLookFor;
	RadioButton radioConsider;
	RadioButton radioNoop;

	/**
	 * Must use the same 1–3 codes as the switch in setupInitViews, which starts it at the checked
	 * status; onCheck changes it.
	 */
	private int selectValue = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	private void setupInitViews() {
		setContentView(R.layout.activity_change_status);
		radioLookFor = (RadioButton) findViewById(R.id.radioLookFor);
		radioConsider = (RadioButton) findViewById(R.id.radioConsider);
		radioNoop = (RadioButton) findViewById(R.id.radioNoop);

		Account account = AccountManager.getInstance().getLoggedAccount();
		// A code outside 1–3 checks no radio and leaves selectValue at 1, so saving without a tap
		// sends 1.
		switch (account.openResume) {
		case 1:
			radioLookFor.setChecked(true);
			break;
		case 2:
			radioConsider.setChecked(true);
			selectValue = 2;
			break;
		case 3:
			radioNoop.setChecked(true);
			selectValue = 3;
			break;
		default:
			break;
		}
	}

	@Override
	protected void setupLabel() {
		label.setText("我的 > 求职状态");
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
		case DIALOG_CHANGE_STATUS:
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
	 * Shared click handler for the three radios; any other view id leaves selectValue unchanged.
	 */
	public void onCheck(View v) {
		switch (v.getId()) {
		case R.id.radioLookFor:
			selectValue = 1;
			break;
		case R.id.radioConsider:
			selectValue = 2;
			break;
		case R.id.radioNoop:
			selectValue = 3;
			break;

		default:
			break;
		}
	}

	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground sends the request, and
	 * onPostExecute dismisses the dialog and then either applies or reports the result.
	 */
	public void onSave(View v) {
		final int value = selectValue;
		new AsyncTask<Void, Void, RequestResult>() {

			protected void onPreExecute() {
				showDialog(DIALOG_CHANGE_STATUS);
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				JSONObject data = new JSONObject();
				// Created up front so the catch block has an object to mark if put throws before
				// NetHelper.get returns.
				RequestResult result = new RequestResult();
				try {
					// The choice as it stood when save was tapped, not as the radios stand now.
					data.put("openStatus", value);
					result = NetHelper
							.get(GlobalConstant.CHANGE_STATUS_URL, data);
				} catch (JSONException e) {
					e.printStackTrace();
					// RESULT_INTERNAL_ERROR marks a local JSON failure so hasError in onPostExecute
					// reports it.
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
				return result;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				// Dismissed before the branch so the dialog closes in both outcomes.
				dismissDlg(DIALOG_CHANGE_STATUS);
				if (!result.hasError(ChangeStatusActivity.this)) {
					Toast.makeText(ChangeStatusActivity.this, "修改成功",
							Toast.LENGTH_SHORT).show();
					Account account = AccountManager.getInstance().getLoggedAccount();
					// Keeps the cached account in step with the server without a refetch; an error
					// leaves the old code in place.
					account.openResume = value;
					finish();
				} else{
					Toast.makeText(ChangeStatusActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}.execute();
	}

}
