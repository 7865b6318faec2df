/*
 * Shows the user's job applications as a list that grows page by page. onLoginSucceed starts page
 * 1 with a modal progress dialog, and onScroll starts the next page, with an inline loading row,
 * when the last row comes into view. currentPage, count, isLoaded and isSearching hold the paging
 * state shared by doSearch, parseJobs and the scroll callbacks. Each page's "applyList" entries
 * become Job objects appended to the JobAdapter, and tapping one opens that job through
 * ActionHelper.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Job;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.ui.controller.adapter.JobAdapter;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestListActivity extends LoginRequiredActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	ListView results;
	View loading;
	/**
	 * True while a page request is in flight; onScroll starts no new request while it is set.
	 */
	Boolean isSearching = false;

	JobAdapter adapter;

	/**
	 * Set once the adapter holds at least count rows, after which onScroll stops paging.
	 */
	boolean isLoaded = false;
	/**
	 * Next page to ask for, starting at 1; doSearch(true) resets it and each successful load adds
	 * one.
	 */
	int currentPage = 1;
	/**
	 * Total from the last response's "page" object; it stays 0 until one arrives.
	 */
	int count = 0;

	public static final int DIALOG_LOADING = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	private void setupInitViews() {
		setContentView(R.layout.activity_request_list);
		results = (ListView) findViewById(R.id.results);
		List<Job> empty = new ArrayList<Job>();
		adapter = new JobAdapter(this, empty, true);
		results.setAdapter(adapter);
		results.setOnItemClickListener(this);
		results.setOnScrollListener(this);
		loading = findViewById(R.id.loading);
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
		}
		return dialog;
	}

	/**
	 * A first search resets to page 1, clears the list and blocks with the dialog; a later one
	 * only shows the loading row under the list.
	 */
	private void doSearch(final boolean isFirst) {
		new AsyncTask<Integer, Void, RequestResult>() {

			protected void onPreExecute() {
				isSearching = true;
				if (isFirst) {
					currentPage = 1;
					showDialog(DIALOG_LOADING);
					adapter.clear();
				} else {
					loading.setVisibility(View.VISIBLE);
				}
			};

			@Override
			protected RequestResult doInBackground(Integer... params) {
				// Requests the current page; only a successful load advances it (in onPostExecute),
				// so a retry after an error fetches the same page again.
				return RequestListActivity.this.search(currentPage);
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (isFirst) {
					dismissDlg(DIALOG_LOADING);
				}
				if (result.hasError(RequestListActivity.this)) {
					processError(isFirst, result);
				} else {
					List<Job> jobs = null;
					try {
						// parseJobs also updates count, which the check below reads.
						jobs = parseJobs(result.data);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// finally runs even if parsing throws, so the page counter still moves on.
						adapter.append(jobs);
						currentPage++;
						// Example: with count 25 and 10 jobs per page, the third page brings the
						// adapter to 25 and paging stops. A response without "page" keeps count at
						// its last value, 0 on the first load, so the first success stops paging.
						if (count <= adapter.getCount()) {
							isLoaded = true;
						}
					}
					// Cleared here on success. After an error it stays set until the user scrolls again
					// (onScrollStateChanged), so the layout pass that hides the loading row does not
					// ask for the failed page again.
					synchronized (isSearching) {
						isSearching = false;
						loading.setVisibility(View.GONE);
					}

				}
			}

		}.execute();

	}

	/**
	 * Retry repeats the same kind of search for the page that failed; cancel or a non-retryable
	 * error hides the loading row.
	 */
	private void processError(final boolean isFirst, final RequestResult result) {

		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?",
					new BaseActivity.OnConfirmListener() {

						@Override
						public void onRetry() {
							doSearch(isFirst);
						}

						@Override
						public void onCancel() {
							loading.setVisibility(View.GONE);
						}
					});
		} else {
			loading.setVisibility(View.GONE);
			Toast.makeText(this, "加载失败," + result.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns an empty list for null data and null when "applyList" is missing; entries that are
	 * not objects are skipped.
	 */
	private List<Job> parseJobs(JSONObject data) {
		List<Job> jobs = new ArrayList<Job>();
		if (data == null)
			return jobs;
		JSONObject pageData = data.optJSONObject("page");
		if (pageData != null) {
			count = pageData.optInt("total");
		}
		JSONArray res = data.optJSONArray("applyList");
		if (res == null)
			return null;

		JSONObject jobData;

		for (int i = 0; i < res.length(); i++) {
			jobData = res.optJSONObject(i);
			if (jobData != null) {
				Job job = Job.parseRequest(jobData);
				jobs.add(job);
			}
		}
		return jobs;
	}

	/**
	 * Runs on the background thread; the page number goes out as "nowPage", and any exception
	 * becomes RESULT_INTERNAL_ERROR.
	 */
	private RequestResult search(int page) {
		JSONObject data = new JSONObject();
		RequestResult result = new RequestResult();
		try {
			data.put("nowPage", page);
			result = NetHelper.get(GlobalConstant.REQUEST_LIST_URL, data);
		} catch (Exception e) {
			e.printStackTrace();
			result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
		}
		return result;
	}

	@Override
	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_mine);
		label.setText("我的 > 申请记录");
	}

	@Override
	protected void setupBottomBar() {
		selectTab(3);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		Job job = adapter.getItem(position);
		ActionHelper.startJobFrame(this, job.jobID,
				job.companyID, 0);
	}

	@Override
	protected void onLoginSucceed() {
		doSearch(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// After a failed page (its loading row hidden, no page loading) a new scroll may ask again.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loading.getVisibility() != View.VISIBLE) {
			isSearching = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// True when the last row is visible. The adapter count check keeps this from paging before
		// the first page arrives, since onScroll can fire on the empty list.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			if (!isLoaded && adapter != null && adapter.getCount() > 0
					&& !isSearching) {
				doSearch(false);
			}
		}

	}

}
