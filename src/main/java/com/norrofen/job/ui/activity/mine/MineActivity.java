/*
 * Shows the logged-in user's profile summary (photo, a score with a "分" suffix, and name) and
 * opens the other profile screens through ActionHelper. Once login succeeds, load binds whatever
 * the cached account holds and, if its details were never loaded, loadData fetches them on a
 * background thread: first the full info, parsed into the account, then the photo URL and the
 * image bytes. onPostExecute turns the bytes into the account's head bitmap, or a default one
 * chosen by sex, marks the details loaded and binds again. Failures go to processError, which
 * offers a retry or closes the screen.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import org.json.JSONObject;

public class MineActivity extends LoginRequiredActivity {
	public static final int DIALOG_FETCH_DATA = 1;

	private ImageView headView;
	private TextView completityView;
	private TextView nameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	/**
	 * Binds first so cached values appear at once; details are fetched only while isDetailLoaded
	 * is false, and onPostExecute sets it, so later visits skip the network.
	 */
	private void load() {
		Account account = AccountManager.getInstance().getLoggedAccount();
		if (account != null) {
			bindData();
		}
		if (!account.isDetailLoaded) {
			loadData();
		}
	}

	private void setupInitViews() {
		setContentView(R.layout.activity_mine);
		headView = (ImageView) findViewById(R.id.head);
		completityView = (TextView) findViewById(R.id.completity);
		nameView = (TextView) findViewById(R.id.name);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FETCH_DATA:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage("简历读取中...");
			progress.setIndeterminate(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Any exception is only logged and ends binding where it was thrown; a null head leaves the
	 * photo view as it was.
	 */
	private void bindData() {

		try {
			Account account = AccountManager.getInstance().getLoggedAccount();
			if (account.getHead() != null) {
				headView.setImageBitmap(account.getHead());
			}
			completityView.setText(account.completity + "分");
			nameView.setText(account.name);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setupLabel() {
		label.setText("我的");
		labelIcon.setImageResource(R.drawable.icon_mine);
	}

	private void loadData() {

		new AsyncTask<Void, Void, RequestResult>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_FETCH_DATA);
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				// The two requests run in order; an error from the first returns before the photo
				// is asked for.
				try {
					Account account = AccountManager.getInstance()
							.getLoggedAccount();

					RequestResult result = NetHelper.get(GlobalConstant.FETCH_FULL_INFO_URL,
							null);
					if (result.hasError(MineActivity.this))
						return result;

					JSONObject data = result.data;
					// Writes into the cached account here on the background thread, so the detail
					// fields stay updated even if the photo request then fails.
					Account.parseDetail(account, data);

					result = NetHelper
							.get(GlobalConstant.FETCH_HEAD_URL, null);
					if (result.hasError(MineActivity.this))
						return result;

					String headUrl = result.data
							.optString("resumePhotoURL");
					// A URL that is null or shorter than 10 characters is treated as no photo, and
					// no download is tried.
					if (headUrl != null && headUrl.length() >= 10) {
						try {
							result.tag = NetHelper.getImage(headUrl);
						} catch (Exception e) {
							e.printStackTrace();
							// RESULT_HEAD_ERROR flags a failed image download; hasError lets it
							// through, so onPostExecute binds the data with the default photo.
							result.resultCode = RequestResult.RESULT_HEAD_ERROR;
						}
					}

					return result;

				} catch (Exception e) {
					// Any other exception here becomes RESULT_INTERNAL_ERROR, including a null result.data.
					RequestResult result = new RequestResult();
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
					return result;
				}
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				dismissDlg(DIALOG_FETCH_DATA);
				if (!result.hasError(MineActivity.this)) {
					try {
						Account account = AccountManager.getInstance()
								.getLoggedAccount();

						// The raw bytes travel in tag from the background thread and are decoded
						// here on the UI thread; without them a default picture is used.
						byte[] headBytes = (byte[]) result.tag;
						if (headBytes != null)
							account.setHead(BitmapFactory.decodeByteArray(
									headBytes, 0, headBytes.length));
						else {
							Resources res = getResources();
							// Exactly "M" picks the man image; every other value picks the woman
							// image.
							final int headRes = account.sex
									.equals("M") ? R.drawable.man_image
									: R.drawable.woman_image;
							// A bitmap of its own: setHead recycles the one it
							// replaces, and a drawable's bitmap is shared by Resources.
							Bitmap bitmap = BitmapFactory.decodeResource(res, headRes);
							account.setHead(bitmap);
						}
						// Set only after the photo is in place, so an exception above leaves it
						// false and the next load fetches again.
						account.isDetailLoaded = true;
						bindData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					processError(result);
				}

			}

		}.execute();
	}

	/**
	 * A retryable error asks whether to retry: retry reruns the whole of loadData, both requests,
	 * and cancel closes the screen. Otherwise a toast shows the message and the screen closes.
	 */
	private void processError(final RequestResult result) {

		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?",
					new BaseActivity.OnConfirmListener() {

						@Override
						public void onRetry() {
							loadData();
						}

						@Override
						public void onCancel() {
							finish();
						}
					});
		} else {
			Toast.makeText(MineActivity.this, result.getMessage(),
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	protected void setupBottomBar() {
		selectTab(3);
	}

	public void myresume(View view) {
		ActionHelper.startResumePreviewActivity(this);
	}

	public void changeHead(View view) {
		ActionHelper.startChangeHeadActivity(this);
	}

	public void requestList(View view) {
		ActionHelper.startRequestListActivity(this);
	}

	public void onRefreshResume(View view) {
		refresh();
	}

	public void status(View view) {
		ActionHelper.startChangeStatusActivity(this);
	}

	public void delegate(View view) {
		ActionHelper.startChangeDelegateActivity(this);
	}

	/**
	 * Loading waits for a confirmed login rather than starting in onCreate.
	 */
	@Override
	protected void onLoginSucceed() {
		load();
	}

}
