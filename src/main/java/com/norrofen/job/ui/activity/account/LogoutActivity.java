/*
 * Logs out without a layout of its own. onCreate clears the saved password and auto-login flag,
 * then runs NetHelper.logout in the background behind a progress dialog. When that completes, the
 * logged account is cleared and the screen finishes, whether or not the request reported an error.
 */
package com.norrofen.job.ui.activity.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.util.NetHelper;

public class LogoutActivity extends BaseActivity {

	/**
	 * Negative, so it cannot clash with ids that are passed on to BaseActivity.
	 */
	public static final int DIALOG_LOGOUT=-2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onLogout();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOGOUT:
				ProgressDialog pd =new ProgressDialog(this);
				dialog = pd;
				pd.setMessage("注销中...");
				pd.setIndeterminate(true);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void onLogout(){
		// Local data is cleared before the network call, so even a failed logout stops auto-login;
		// "account" is kept, so the username is still prefilled.
		SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
		editor.remove("auto_login");
		editor.remove("password");
		editor.commit();
		
		//网络注销
		new AsyncTask<Void, Void, RequestResult>(){
			protected void onPreExecute() {
				showDialog(DIALOG_LOGOUT);
				}
			@Override
			protected RequestResult doInBackground(Void... params) {
				return NetHelper.logout();
			}
			@Override
			protected void onPostExecute(RequestResult result) {
				// An error is shown as a toast, but the local logout still goes ahead; exceptions
				// are swallowed so finish is reached.
				try{
					dismissDlg(DIALOG_LOGOUT);
					if(result.hasError(LogoutActivity.this)){
						Toast.makeText(LogoutActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
					AccountManager.getInstance().setLoggedAccount(null);
				}catch(Exception e){
				}
				finish();
			}
		}.execute();
	}
	
}
