package com.norrofen.job.ui.activity.common;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norrofen.job.CustomApplication;

/**
 * Base of every screen: it is an ActivityGroup so that a screen can hold child screens (job
 * frame tabs), and it offers the retry dialog.
 */
public class BaseActivity extends ActivityGroup {

	public interface OnConfirmListener {
		void onRetry();

		void onCancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomApplication.getContext().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		CustomApplication.getContext().removeActivity(this);
		super.onDestroy();
	}

	public void showConfirm(String message, final OnConfirmListener listener) {
		// A child screen has no window of its own to show a dialog on
		Activity context = isChild() ? getParent() : this;
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onRetry();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).setCancelable(false).show();
	}

	public void dismissDlg(int id) {
		try {
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// the dialog was never shown
		}
	}
}
