/*
 * Avatar screen. Once a signed-in user is confirmed, it shows the account's cached bitmap.
 * onChoose opens the system content picker for images; the picked stream is copied into a cache
 * file, and that file is uploaded with the account's name and password while a progress dialog
 * shows. Only after the server accepts the upload is the file decoded and set on both the account
 * and the view, so a failed upload leaves the old picture in place.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 修改头像: the image the user picks is uploaded and then shown.
 */
public class ChangeHeadActivity extends LoginRequiredActivity {

	/**
	 * The id passed to showDialog and dismissDlg; onCreateDialog builds the same progress dialog
	 * whatever id it gets.
	 */
	public static final int DIALOG_UPLOAD = 0;
	public static final int REQUEST_IMAGE = 1;

	private ImageView headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_head);
		headView = (ImageView) findViewById(R.id.head);
	}

	@Override
	protected void setupLabel() {
		label.setText("我的 > 修改头像");
		labelIcon.setImageResource(R.drawable.icon_mine);
	}

	@Override
	protected void setupBottomBar() {
		selectTab(3);
	}

	@Override
	protected void onLoginSucceed() {
		Account account = AccountManager.getInstance().getLoggedAccount();
		// An account without a head image keeps the layout's default picture.
		if (account.getHead() != null) {
			headView.setImageBitmap(account.getHead());
		}
	}

	public void onChoose(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super call runs first so that the login controller still receives its own results
		// through LoginRequiredActivity.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// A fixed file name means each pick overwrites the previous one, and it gives the
			// uploader and decodeFile a file path, which a content URI is not.
			File file = new File(getCacheDir(), "head.jpg");
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(file);
				out.write(NetHelper.readStream(in));
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
				// When the picture cannot be read, nothing is uploaded.
				return;
			}
			upload(file.getPath());
		}
	}

	private void upload(final String path) {
		new AsyncTask<Void, Void, RequestResult>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_UPLOAD);
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				Account account = AccountManager.getInstance().getLoggedAccount();
				return NetHelper.upload(GlobalConstant.UPLOAD_HEAD, path, account.account, account.pwd);
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				// The dialog is closed whatever the outcome, before the result is checked.
				dismissDlg(DIALOG_UPLOAD);
				if (result.hasError(ChangeHeadActivity.this)) {
					Toast.makeText(ChangeHeadActivity.this, "上传失败," + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Bitmap head = BitmapFactory.decodeFile(path);
					AccountManager.getInstance().getLoggedAccount().setHead(head);
					headView.setImageBitmap(head);
					Toast.makeText(ChangeHeadActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("上传中...");
		dialog.setIndeterminate(true);
		return dialog;
	}
}
