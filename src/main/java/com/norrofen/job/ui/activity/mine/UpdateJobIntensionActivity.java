/*
 * Lets the logged-in user edit their job preferences. Four spinners are filled from string-array
 * resources, and two buttons open a region picker and a category picker. onCreate builds the views
 * first and only then preselects them from the cached Account, because setSelection needs the
 * adapters in place. Each picker button keeps the chosen id in its tag and the display name in its
 * text, and onActivityResult refreshes both. Saving copies every selection on the UI thread and
 * sends the ids in a background AsyncTask. Only after a successful reply does it copy ids and
 * labels into the cached Account and close the screen.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.ui.controller.adapter.KeyValueArrayAdapter;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.ResourceHelper;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;

import org.json.JSONObject;

public class UpdateJobIntensionActivity extends LoginRequiredActivity implements View.OnClickListener  {

	/**
	 * Picker buttons: the tag holds the selected id as a String and the text holds its display
	 * name, and onSave reads both.
	 */
	Button expectRegion, expectJobType;
	/**
	 * For each spinner, the selected item id is sent to the server and the selected item, a
	 * display string, is stored in the Account.
	 */
	Spinner jobType, expectSalary, jobStatus, arriveTime;
	/**
	 * Passed to showDialog before the request and to dismissDlg after it; onCreateDialog maps it
	 * to the progress dialog.
	 */
	public static final int DIALOG_SUBMIT = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		bindViews();
	}
	
	/**
	 * Gives each spinner a KeyValueArrayAdapter over its string array. bindViews passes the same
	 * array ids to ResourceHelper.getEnumIndex, so each adapter and its index lookup must use the
	 * same resource.
	 */
	private void setupInitViews() {
		setContentView(R.layout.activity_update_job_intension);
		
		expectRegion = (Button) findViewById(R.id.expectRegion);
		expectRegion.setOnClickListener(this);
		
		expectJobType = (Button) findViewById(R.id.expectJobType);
		expectJobType.setOnClickListener(this);
		
		jobType = (Spinner) findViewById(R.id.jobType);
		String [] types = getResources().getStringArray(R.array.arr_job_type);
		KeyValueArrayAdapter jobTypeAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, types);
		jobType.setAdapter(jobTypeAdapter);
		
		expectSalary = (Spinner) findViewById(R.id.expectSalary);
		String [] salaries = getResources().getStringArray(R.array.arr_salary);
		KeyValueArrayAdapter salaryAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, salaries);
		expectSalary.setAdapter(salaryAdapter);
		
		jobStatus = (Spinner) findViewById(R.id.jobStatus);
		String [] statuses = getResources().getStringArray(R.array.arr_job_status);
		KeyValueArrayAdapter statusAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, statuses);
		jobStatus.setAdapter(statusAdapter);
		
		arriveTime = (Spinner) findViewById(R.id.arriveTime);
		String [] arrTimes = getResources().getStringArray(R.array.arr_arrive_time);
		KeyValueArrayAdapter times = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, arrTimes);
		arriveTime.setAdapter(times);
	}
	/**
	 * Spinners are set by the index getEnumIndex finds in the matching array. The buttons are
	 * filled only when the Account holds an id; otherwise their tag stays null and they keep the
	 * text the layout gave them.
	 */
	private void bindViews(){
		Account account = AccountManager.getInstance().getLoggedAccount();
		jobType.setSelection(ResourceHelper.getEnumIndex(R.array.arr_job_type, account.jobType));
		// The job-status spinner is backed by the Account's openResume field, and onSave writes
		// its selection back there.
		jobStatus.setSelection(ResourceHelper.getEnumIndex(R.array.arr_job_status, account.openResume));
		expectSalary.setSelection(ResourceHelper.getEnumIndex(R.array.arr_salary, account.expectationSalary));
		arriveTime.setSelection(ResourceHelper.getEnumIndex(R.array.arr_arrive_time, account.presenceTime));
		if(!TextUtils.isEmpty(account.intenArea)){
			expectRegion.setText(account.intenAreaName);
			expectRegion.setTag(account.intenArea);
		}
		
		if(!TextUtils.isEmpty(account.intenPosition)){
			expectJobType.setText(account.intenPositionName);
			expectJobType.setTag(account.intenPosition);
		}
	}
	
	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
		case DIALOG_SUBMIT:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage("提交中...");
			loadingDialog.setIndeterminate(true);
			break;
			
		default :
			dialog = super.onCreateDialog(id);
			break;
		
		}
		return dialog;
	}
	
	/**
	 * Reads every selection into final locals on the UI thread before the task starts. The
	 * background thread must not touch views, and the anonymous AsyncTask can only capture final
	 * values.
	 */
	private void onSave() {
		
		final String showType = (String) jobType.getSelectedItem();
		final String showSalary = (String) expectSalary.getSelectedItem();
		final String showStatus = (String) jobStatus.getSelectedItem();
		final String showTime = (String) arriveTime.getSelectedItem();
		// Selected item ids are longs; they are sent unchanged and later narrowed to int for the
		// Account fields.
		final long jobTypeId = jobType.getSelectedItemId();
		final long salary = expectSalary.getSelectedItemId();
		final long status = jobStatus.getSelectedItemId();
		final long time = arriveTime.getSelectedItemId();
		// The tag is null when no region was loaded or picked, and the cast then yields null.
		final String expectArea = (String) expectRegion.getTag();
		final String showArea = expectRegion.getText().toString();
		final String category = (String) expectJobType.getTag();
		final String showCategory = expectJobType.getText().toString();
		new AsyncTask<Void, Void, RequestResult>() {

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_SUBMIT);
			}
			
			@Override
			protected RequestResult doInBackground(Void... params) {
				RequestResult res = new RequestResult();
				try {
					JSONObject obj = new JSONObject();
					obj.put("salary", salary);
					obj.put("jobStatus", status);
					obj.put("presenceTime", time);
					obj.put("jobType", jobTypeId);
					// org.json's put removes the key when the value is null, so an unset region or
					// category is left out of the request.
					obj.put("intenArea", expectArea);
					obj.put("position", category); 
					// If building or sending the request throws, the res created above is kept and
					// marked with the local error code instead.
					res = NetHelper.get(GlobalConstant.UPDATE_JOB_INTENSION, obj);
				} catch (Exception e) {
					// RESULT_INTERNAL_ERROR is the code this class sets when the request fails
					// locally, before any server reply. It is then reported through hasError and
					// getMessage like a server error.
					res.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
					e.printStackTrace();
				}
				return res;
			}
			@Override
			protected void onPostExecute(RequestResult result) {
				// Closes the progress dialog first, so it goes away on success and on both failure
				// paths.
				dismissDlg(DIALOG_SUBMIT);
				if(!result.hasError(UpdateJobIntensionActivity.this)) {
					Account account = AccountManager.getInstance().getLoggedAccount();
					try {
						final JSONObject json = result.data;
						// total is read before any other Account field is written, so a reply
						// without it throws and leaves the cached Account unchanged.
						account.completity = json.getInt("total");
						
						// Each preference stores the id that was sent and the label that was
						// shown, both taken from the copies made in onSave rather than from the
						// views.
						account.jobType = (int) jobTypeId;
						account.showJobType = showType;
						
						account.expectationSalary = (int) salary;
						account.showExpectationSalary = showSalary;
						
						account.openResume = (int)status;
						account.showOpenResume = showStatus;
						
						account.presenceTime = (int)time;
						account.showPresenceTime = showTime;
						
						account.intenArea = expectArea;
						account.intenAreaName = showArea;
						
						account.intenPosition = category;
						account.intenPositionName = showCategory;
						
						Toast.makeText(UpdateJobIntensionActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						// finish runs only after every field is written, so a failure above keeps
						// the screen open with the user's choices.
						finish();
					} catch (Exception e) { 
						// A throwaway result is built only to get RESULT_INTERNAL_ERROR's message text.
						RequestResult requestResult = new RequestResult();
						requestResult.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
						Toast.makeText(UpdateJobIntensionActivity.this, requestResult.getMessage(), Toast.LENGTH_SHORT).show();
					} 
				} else {
					// The message comes from the result itself, and the screen stays open so the
					// user can save again.
					Toast.makeText(UpdateJobIntensionActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
		}.execute();
		 
	}
	@Override
	protected void setupLabel() {
		label.setText("我的 > 求职意向");
		labelIcon.setImageResource(R.drawable.icon_login);
	}
	
	@Override
	protected void setupBottomBar() {
		// All four profile editors in this package select the same tab index.
		selectTab(3);
	}
	

	@Override
	protected void onLoginSucceed() {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expectRegion:
			ActionHelper.startSelectRegionActivity(this, 0);
			break;
		case R.id.expectJobType:
			// REQUEST_SELECT_CATEGORY must match the case in onActivityResult. Region selection
			// uses request code 0.
			ActionHelper.startSelectCategoryActivity(this, null, true, SelectCategoryActivity.REQUEST_SELECT_CATEGORY);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK&&data!=null){
			switch (requestCode) {
			case 0:
				String rid = data.getStringExtra("region_id");
				RegionDB db = new RegionDB();
				// For example, a reply with region_id set is resolved by RegionDB.getRegion, and
				// the button then gets region.regionID as its tag and region.name as its text.
				Region region = db.getRegion(rid);
				expectRegion.setTag(region.regionID);
				expectRegion.setText(region.name);
				break;
			case SelectCategoryActivity.REQUEST_SELECT_CATEGORY:
				String cid = data.getStringExtra("category_id");
				CategoryDB categoryDB = new CategoryDB();
				Category category = categoryDB.getCategory(cid);
				expectJobType.setTag(category.categoryID);
				expectJobType.setText(category.name);
				break;
				

			default:
				break;
			}
		}
	}
}
