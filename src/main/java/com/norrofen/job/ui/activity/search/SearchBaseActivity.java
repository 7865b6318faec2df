/*
 * Shows a paged job search made of a condition panel (keyword, category, experience, degree) and a
 * result list that grows one page at a time from a network request. onLoginSucceed creates the
 * SearchCondition, lets the subclass fill it through initCondition and runs the first search.
 * doSearch then calls search on a background thread, parses the JSON in onPostExecute and appends
 * rows to the adapter. Scrolling to the bottom asks for the next page until the server's total is
 * reached, and isSearching and isLoaded keep requests from overlapping or going past the end.
 * Applying a new condition saves it to preferences, cancels the running task and starts again from
 * page one.
 */
package com.norrofen.job.ui.activity.search;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.business.model.Job;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.business.model.SearchCondition;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.ui.controller.adapter.JobAdapter;
import com.norrofen.job.ui.controller.adapter.KeyValueArrayAdapter;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.ResourceHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SearchBaseActivity extends LoginRequiredActivity
		implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Null until onLoginSucceed creates it, and setCondition, doSearch and the click handlers all
	 * use it, so none of them may run before that; its page field holds the next page to request.
	 */
	SearchCondition searchCondition;

	View conditionLay, searchLay, loading;
	EditText keyword;
	Button selectCategory, changeCondition;
	Spinner workExperience, degreeList;
	TextView resultCount, searchMsg, recommendMsg;
	ListView results;
	JobAdapter adapter;
	/**
	 * Total match count reported by the server, set by parseJobs and compared with the adapter's
	 * row count to decide isLoaded.
	 */
	int count;
	/**
	 * True from onPreExecute until a page arrives; while it is set, onScroll starts no new
	 * request.
	 */
	Boolean isSearching = false;
	/**
	 * Stays true until the first onLoginSucceed or a return from the category picker; after that
	 * onLoginSucceed no longer starts a search.
	 */
	boolean isFirstSearch = true;
	/**
	 * Last task started by doSearch, kept so onChangeCondition can cancel it.
	 */
	AsyncTask<Integer, Void, RequestResult> searchTask;

	/**
	 * Becomes true once the adapter holds at least count rows, which stops onScroll from asking
	 * for more pages.
	 */
	private boolean isLoaded = false;

	public static final int DIALOG_SEARCHING = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEARCHING:
			// Used only for a first search, which blocks the screen; later pages show the loading
			// row instead.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage("搜索中...");
			progressDialog.setIndeterminate(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void setupInitViews() {
		this.setContentView(R.layout.activity_search_result);

		results = (ListView) this.findViewById(R.id.results);

		View view = getLayoutInflater().inflate(R.layout.view_search_result_header, null);
		// Added before the adapter is set below, as older ListView versions require.
		results.addHeaderView(view);

		changeCondition = (Button) findViewById(R.id.changeSearch);
		changeCondition.setOnClickListener(this);

		conditionLay = findViewById(R.id.conditionLay);

		selectCategory = (Button) findViewById(R.id.selectCategory);
		selectCategory.setOnClickListener(this);

		keyword = (EditText) this.findViewById(R.id.keyword);

		searchLay = findViewById(R.id.searchLay);
		loading = findViewById(R.id.loading);

		recommendMsg = (TextView) findViewById(R.id.recommendMsg);
		searchMsg = (TextView) findViewById(R.id.searchMsg);
		resultCount = (TextView) this.findViewById(R.id.resultCount);

		workExperience = (Spinner) this.findViewById(R.id.workExperience);
		String[] works = this.getResources().getStringArray(R.array.arr_working_experience);
		KeyValueArrayAdapter workAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, works);
		workExperience.setAdapter(workAdapter);

		degreeList = (Spinner) this.findViewById(R.id.degree);
		String[] degrees = this.getResources().getStringArray(R.array.arr_degree);
		KeyValueArrayAdapter degreeAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, degrees);
		degreeList.setAdapter(degreeAdapter);

		results.setOnScrollListener(this);

		// The list starts empty and doSearch fills it through append.
		List<Job> empty = new ArrayList<Job>();
		adapter = new JobAdapter(this, empty);
		results.setAdapter(adapter);

		results.setOnItemClickListener(this);
	}

	/**
	 * Copies the four values into searchCondition and mirrors them in the keyword box, the
	 * category button and both spinners. An empty category id, or one not found in CategoryDB,
	 * leaves the button on its default text. searchCondition must already exist.
	 */
	protected void setCondition(String kwd, String categoryID, int workLength, int degree) {
		searchCondition.keyword = kwd;
		searchCondition.categoryID = categoryID;
		searchCondition.experience = workLength;
		searchCondition.degree = degree;

		keyword.setText(searchCondition.keyword);

		if (!TextUtils.isEmpty(searchCondition.categoryID)) {
			CategoryDB db = new CategoryDB();
			Category c = db.getCategory(searchCondition.categoryID);
			if (c == null) {
				selectCategory.setText("选择类别");
			} else {
				selectCategory.setText(c.name);
			}
		} else {
			selectCategory.setText("选择类别");
		}

		// ResourceHelper.getEnumIndex turns the stored value into a spinner position within the
		// given array.
		workExperience.setSelection(ResourceHelper.getEnumIndex(R.array.arr_working_experience, workLength));
		degreeList.setSelection(ResourceHelper.getEnumIndex(R.array.arr_degree, degree));
	}

	/**
	 * With isFirst true, starts a fresh search from page 1 behind a progress dialog and clears the
	 * old rows; with false, fetches the next page and shows the loading row at the bottom of the
	 * list.
	 */
	private void doSearch(final boolean isFirst) {
		searchTask = new AsyncTask<Integer, Void, RequestResult>() {
			@Override
			protected void onPreExecute() {
				SearchBaseActivity.this.isSearching = true;
				if (isFirst) {
					SearchBaseActivity.this.showDialog(DIALOG_SEARCHING);
					searchCondition.page = 1;
					adapter.clear();
					adapter.setKeyword(searchCondition.keyword);
				} else {
					loading.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected RequestResult doInBackground(Integer... params) {
				// Sends the current page; a first search resets it to 1. The page moves on only
				// once its rows have arrived, so a retry asks for the same page again.
				return search(searchCondition.keyword, searchCondition.categoryID, searchCondition.experience, searchCondition.degree, searchCondition.page);
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				if (isFirst) {
					SearchBaseActivity.this.dismissDlg(DIALOG_SEARCHING);
				}

				if (result.hasError(SearchBaseActivity.this)) {
					loading.setVisibility(View.GONE);
					processError(isFirst, result);
				} else {
					// The page advances only on success and before parsing, so the next request
					// asks for the following page even if this one's rows fail to parse.
					searchCondition.page++;
					List<Job> jobs = null;
					try {
						jobs = parseJobs(result.data);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs even when parseJobs threw, in which case jobs is still null.
						adapter.append(jobs);
						// Example: a count of 45 with 40 rows held leaves isLoaded false and
						// paging on; once 45 rows are held it turns true.
						if (count <= adapter.getCount()) {
							isLoaded = true;
						} else {
							isLoaded = false;
						}
					}

					if (isFirst) {
						// A total of 1000 or more gets a plus sign, so 1000 shows as "1000+" while
						// 999 shows as "999".
						if (count >= 1000) {
							resultCount.setText("搜索结果" + "  (" + count + "+条)");
						} else {
							resultCount.setText("搜索结果" + "  (" + count + "条)");
						}
					}

					// Clearing the flag lets onScroll request the next page. On the error path it
					// stays set until the user scrolls again (onScrollStateChanged), so the layout
					// pass that hides the loading row does not ask for the failed page again.
					synchronized (SearchBaseActivity.this.isSearching) {
						SearchBaseActivity.this.isSearching = false;
						loading.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	/**
	 * A retryable error opens a confirm dialog whose retry reruns doSearch with the same isFirst,
	 * and the same page is fetched because page was not advanced. Any other error shows a short
	 * toast.
	 */
	private void processError(final boolean isFirst, final RequestResult result) {
		if (result.isRetryable()) {
			showConfirm(result.getMessage() + "，是否重试?", new BaseActivity.OnConfirmListener() {
				public void onRetry() {
					doSearch(isFirst);
				}

				@Override
				public void onCancel() {
					// Cancelling only hides the loading row and requests nothing.
					loading.setVisibility(View.GONE);
				}
			});
		} else {
			Toast.makeText(this, "搜索失败," + result.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the total into count and builds one Job for each object in the position array,
	 * skipping entries that are not objects. Returns null when data or the array is missing. If
	 * Page is absent, the call on its null result throws, and the catch in onPostExecute leaves
	 * jobs null.
	 */
	private List<Job> parseJobs(JSONObject data) {
		List<Job> jobs;

		if (data == null) {
			jobs = null;
		} else {
			jobs = new ArrayList<Job>();
			// total
			count = data.optJSONObject("Page").optInt("total");
			// position
			JSONArray res = data.optJSONArray("position");
			if (res == null) {
				jobs = null;
			} else {
				for (int i = 0; i < res.length(); i++) {
					JSONObject jobData = res.optJSONObject(i);
					if (jobData != null) {
						Job job = Job.parse(jobData);
						jobs.add(job);
					}
				}
			}
		}

		return jobs;
	}

	/**
	 * Builds the query as a JSONObject and sends it through NetHelper.get. Only a non-empty
	 * keyword is URL-encoded. worklen and degree come from the spinners' selected item ids rather
	 * than from the experience and degree arguments, and area is sent only when getRegion returns
	 * a region.
	 */
	private RequestResult search(String keyword, String categoryID, int experience, int degree, int page) {
		String uri = GlobalConstant.SEARCH_URL;

		JSONObject data = new JSONObject();
		RequestResult r = new RequestResult();
		try {
			data.put("keyword", (TextUtils.isEmpty(keyword) ? keyword : URLEncoder.encode(keyword)));
			data.put("jobSort", categoryID);
			data.put("worklen", workExperience.getSelectedItemId());
			data.put("degree", degreeList.getSelectedItemId());
			data.put("perPage", GlobalConstant.SEARCH_RESULT_PER_PAGE);

			Region region = getRegion();
			if (region != null) {
				data.put("area", region.regionID);
			}

			data.put("nowPage", page);

			r = NetHelper.get(uri, data);
		} catch (Exception e) {
			e.printStackTrace();
			// RESULT_INTERNAL_ERROR marks a failure raised before or during the request. The rest of
			// the result stays at its defaults.
			r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
		}

		return r;
	}

	/**
	 * Called once by onLoginSucceed right after searchCondition is created; SearchResultActivity
	 * fills the condition here through setCondition.
	 */
	protected abstract void initCondition();

	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_search);
		label.setText("搜索职位");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectCategory:
			// Launches the picker with REQUEST_SELECT_CATEGORY so that onActivityResult can match
			// its answer.
			ActionHelper.startSelectCategoryActivity(this, null, true, SelectCategoryActivity.REQUEST_SELECT_CATEGORY);
			break;
		case R.id.changeSearch:
			onChangeSearch();
			break;
		}
	}

	private void onChangeSearch() {
		showResult(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget
	 * .AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the last list item, for example first 5 plus 10
		// visible equals 15 total. The adapter count check keeps an empty list from paging before
		// the first search fills it.
		if ((firstVisibleItem + visibleItemCount == totalItemCount) && (!isLoaded) && (adapter != null) && (adapter.getCount() > 0)) {
			if (!isSearching) {
				doSearch(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged
	 * (android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// After a failed page (its loading row hidden, no page loading) a new scroll may ask again.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && loading.getVisibility() != View.VISIBLE) {
			isSearching = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SelectCategoryActivity.REQUEST_SELECT_CATEGORY:
			// Clearing isFirstSearch here means a later onLoginSucceed will not rebuild the
			// condition or restart the search.
			isFirstSearch = false;
			if (resultCode == RESULT_OK && data != null) {
				String categoryID = data.getStringExtra("category_id");
				CategoryDB db = new CategoryDB();
				Category category = db.getCategory(categoryID);
				// An id missing from CategoryDB leaves the current category unchanged. A valid
				// pick goes straight into searchCondition, but no search runs until
				// onChangeCondition.
				if (category != null) {
					searchCondition.categoryID = categoryID;
					selectCategory.setText(category.name);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the panel into searchCondition, saves it to the "pref" preferences, returns to the
	 * results and restarts the search from page one.
	 */
	public void onChangeCondition(View view) {
		searchCondition.keyword = keyword.getText().toString().trim();
		searchCondition.experience = (int) workExperience.getSelectedItemId();
		searchCondition.degree = (int) degreeList.getSelectedItemId();

		SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
		editor.putString("keyword", searchCondition.keyword);
		// An empty category, or a zero experience or degree, is not written, so any value stored
		// earlier under that key stays in place.
		if (!TextUtils.isEmpty(searchCondition.categoryID)) {
			editor.putString("category_id", searchCondition.categoryID);
		}
		if (searchCondition.experience != 0) {
			editor.putInt("work_length", searchCondition.experience);
		}
		if (searchCondition.degree != 0) {
			editor.putInt("degree", searchCondition.degree);
		}

		// commit writes synchronously on the UI thread before the search starts.
		editor.commit();

		showResult(true);

		// A page still loading for the old condition is dropped, so its rows and page count don't
		// reach the new list.
		if (searchTask != null) {
			searchTask.cancel(false);
		}
		doSearch(true);
	}

	/**
	 * Keyword and spinner edits are not copied into searchCondition, though a category picked in
	 * the meantime already was.
	 */
	public void onCancel(View view) {
		showResult(true);
	}

	private void showResult(boolean showResult) {
		if (showResult) {
			searchLay.setVisibility(View.VISIBLE);
			conditionLay.setVisibility(View.GONE);
		} else {
			searchLay.setVisibility(View.GONE);
			conditionLay.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Back while the condition panel is open returns to the results and consumes the key by
		// returning true; otherwise the superclass handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (conditionLay.getVisibility() == View.VISIBLE)) {
			showResult(true);
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Position 0 is the header view added in setupInitViews, so it opens nothing and adapter
		// rows are offset by one.
		if (position == 0) {
			return;
		}
		Job job = adapter.getItem(position - 1);
		ActionHelper.startJobFrame(this, job.jobID, job.companyID, 0);
	}

	/**
	 * The initial search runs only once. The first call creates searchCondition, lets the subclass
	 * fill it and searches from page one.
	 */
	protected void onLoginSucceed() {
		if (isFirstSearch) {
			searchCondition = new SearchCondition();
			initCondition();
			doSearch(true);
		}

		isFirstSearch = false;
	}
}
