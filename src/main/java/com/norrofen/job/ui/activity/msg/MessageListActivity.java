/*
 * Shows the signed-in user's messages as a list that loads one page at a time and fetches the next
 * page when the list is scrolled to its end. Every scroll adds the ids of the visible rows to
 * readMsgs. When the screen pauses, those ids are sent to the server in one request, and a
 * successful reply marks the matching rows read and lowers the account's unread count. The first
 * page loads once, after login succeeds, and the title bar's right button reloads from page 1. The
 * fields currentPage, isLoaded and isSearching are shared by the load task, the scroll callbacks
 * and the refresh button, and together they decide whether a further page may be requested.
 */
package com.norrofen.job.ui.activity.msg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.MessageItem;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.ui.controller.adapter.MessageListAdapter;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.NetHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends LoginRequiredActivity implements
		AbsListView.OnScrollListener {

	/**
	 * Dialog id given to showDialog and onCreateDialog for the blocking progress dialog shown
	 * while a first page loads.
	 */
	public static final int DIALOG_LOADING = 1;

	private ListView msgs;
	private MessageListAdapter adapter;
	private int currentPage = 1;// 页码从1开始
	private boolean isLoaded = false;// 是否已经全部加载完毕
	private View loading;
	/**
	 * Ids of rows the user has scrolled past that are not yet confirmed by the server; each id is
	 * kept at most once.
	 */
	private List<Long> readMsgs = new ArrayList<Long>();
	/**
	 * True until the first load after login has been started, so later login callbacks don't
	 * reload the list.
	 */
	private boolean isFirst = true;
	/**
	 * Set while a page request runs; onScroll checks it so one scroll gesture doesn't start
	 * several page loads.
	 */
	private Boolean isSearching = false;
	/**
	 * Most recent page task, kept so the refresh button can cancel it.
	 */
	private AsyncTask<Void, Void, RequestResult> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		
	}

	private void setupInitViews() {
		setContentView(R.layout.activity_msglist);
		msgs = (ListView) findViewById(R.id.msgs);
		msgs.setOnScrollListener(this);
		List<MessageItem> empty = new ArrayList<MessageItem>();
		// The adapter starts empty; rows arrive only through loadMsg's append.
		adapter = new MessageListAdapter(this, empty);
		msgs.setAdapter(adapter);
		loading = findViewById(R.id.loading);

	}

	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		titleBar.setRightButtonText("刷新");
		titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {

			@Override
			public void onRightButtonClicked() {
				// A page still loading is dropped, so its rows don't reach the reloaded list.
				if (loadTask != null) {
					loadTask.cancel(false);
				}
				currentPage = 1;
				loadMsg(true, currentPage);
			}

			@Override
			public void onLeftButtonClicked() {
				MessageListActivity.this.finish();

			}
		});
	}

	@Override
	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_msg);
		label.setText("消息");
	}

	@Override
	protected void setupBottomBar() {
		// Highlights the bottom-bar tab with index 2.
		selectTab(2);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onScroll fires on every scroll step, so the visible range is recorded as read over and
		// over; markRead skips ids it already holds.
		int first = msgs.getFirstVisiblePosition();
		int last = msgs.getLastVisiblePosition();
		markRead(first, last);

		// The last row is visible when first plus visible equals total; for example 10 + 5 == 15.
		// The count check keeps an empty list from asking for page 2 before page 1 has arrived.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount
				&& !isLoaded && adapter != null && adapter.getCount() > 0
				&& !isSearching) {
			loadMsg(false, currentPage + 1);
		}
	}

	/**
	 * Adds the id of each adapter row from first to last, inclusive, to readMsgs, unless it is
	 * already there.
	 */
	private void markRead(int first, int last) {
		StringBuffer sb = new StringBuffer();
		sb.append(",");

		for (int i = first; i <= last; i++) {

			MessageItem item = adapter.getItem(i);
			sb.append(item.id);
			sb.append(",");

			if (!readMsgs.contains(item.id)) {
				readMsgs.add(item.id);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Joins the ids as ",5,9"; substring(1) drops the leading comma to give "5,9". With no ids
		// the buffer stays empty and no request is sent.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < readMsgs.size(); i++) {
			sb.append(",");
			sb.append(readMsgs.get(i));
		}
		if (!TextUtils.isEmpty(sb.toString())) {
			String ids = sb.toString().substring(1);
			if (!TextUtils.isEmpty(ids)) {
				syncRead(ids);
			}
		}
	}

	private void syncRead(final String ids) {
		new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected RequestResult doInBackground(Void... params) {

				RequestResult result = new RequestResult();
				JSONObject data;
				try {
					data = new JSONObject();
					// The ids go to the server as one comma-separated "id" value.
					data.put("id", ids);
					result = NetHelper
							.get(GlobalConstant.MARK_READ_URL,
									data);

				} catch (Exception e) {
					// Any failure is turned into an internal-error result, so onPostExecute
					// reports it through hasError.
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (!result.hasError(MessageListActivity.this)) {

					if (!TextUtils.isEmpty(ids)) {
						// marked counts only rows that were unread before this reply, so a row
						// already read doesn't lower the unread count a second time.
						int marked = 0;
						for (int i = 0; i < adapter.getCount(); i++) {
							MessageItem item = adapter.getItem(i);
							for (Long l : readMsgs) {
								if(item.id==l.longValue() && !item.isRead){
								item.isRead = true;
								marked++;
								}
							}
						}
						Account a = AccountManager.getInstance()
								.getLoggedAccount();
						a.unreadMsgCount -= marked;
						// Sent ids are done; only rows seen since go with the next pause.
						for (String id : ids.split(",")) {
							readMsgs.remove(Long.valueOf(id));
						}
					}

				}

			}
		}.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case DIALOG_LOADING:

			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage("读取中...");
			progress.setIndeterminate(true);

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}

		return dialog;
	}

	/**
	 * The isFirst parameter hides the field of the same name. True clears the list and shows the
	 * dialog; false adds the next page under the list and shows the footer loading row.
	 * onPreExecute runs at once on the calling thread, so isSearching is already true before the
	 * next onScroll call.
	 */
	private void loadMsg(final boolean isFirst, final int page) {
		loadTask = new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected void onPreExecute() {
				isSearching = true;
				if (isFirst) {
					showDialog(DIALOG_LOADING);
					adapter.clear();
					// A first load resets paging, so a refresh starts again from page 1 and may
					// load past the old end.
					currentPage = 1;
					isLoaded = false;
				} else {
					loading.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				JSONObject data = new JSONObject();
				RequestResult result = new RequestResult();
				try {
					// The page number is sent as nowPage; pages are counted from 1.
					data.put("nowPage", page);

					result = NetHelper
							.get(GlobalConstant.MESSAGELIST_URL,
									data);

				} catch (JSONException e) {
					e.printStackTrace();
					result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
				}
				return result;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (isFirst) {
					dismissDlg(DIALOG_LOADING);
				}

				// On error isSearching stays true, which stops scroll loads until
				// onScrollStateChanged clears it or the user retries.
				if (result.hasError(MessageListActivity.this)) {
					loading.setVisibility(View.GONE);
					processError(isFirst, page, result);
				} else {
					// The page moves on only once its rows have arrived, so a failed one is asked
					// for again.
					currentPage = page;
					List<MessageItem> r = null;
					try {
						r = MessageItem.parse(result.data);
					} catch (Exception e) {
						e.printStackTrace();

					} finally {
						// Rows are appended even if parsing threw, since this runs in finally.
						adapter.append(r);
						Account a = AccountManager.getInstance()
								.getLoggedAccount();
						// Loading ends once the list holds at least the account's total message
						// count. For example, with a total of 25, a page that brings the list to
						// 25 rows sets isLoaded and no further page is asked for.
						if (a != null && a.totalMsgCount <= adapter.getCount()) {
							isLoaded = true;
						}

					}
					synchronized (isSearching) {
						isSearching = false;
						loading.setVisibility(View.GONE);
					}

				}

			}
		}.execute();
	}

	/**
	 * A retryable error offers a dialog that repeats the same load, with the same page and mode;
	 * any other error only shows a toast.
	 */
	private void processError(final boolean isFirst, final int page,
			final RequestResult result) {

		if (result.isRetryable()) {
			showConfirm((result.getMessage() + "，是否重试?"),
					new BaseActivity.OnConfirmListener() {
						@Override
						public void onRetry() {
							loadMsg(isFirst, page);
						}

						@Override
						public void onCancel() {
							loading.setVisibility(View.GONE);
						}
					});
		} else {
			Toast.makeText(this, "读取失败," + result.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// After a failed page (its loading row hidden, no page loading) a new scroll may ask again.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loading.getVisibility() != View.VISIBLE) {
			isSearching = false;
		}
	}

	@Override
	protected void onLoginSucceed() {
		// Only the first successful login loads the list; after that, the refresh button reloads
		// it.
		if (isFirst) {
			loadMsg(true, currentPage);
			isFirst = false;
		}
	}

}
