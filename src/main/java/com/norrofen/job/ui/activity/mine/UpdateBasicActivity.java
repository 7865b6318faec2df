/*
 * Edits the basic résumé fields and saves them to the server. bindData fills the form from the
 * cached account. Values picked outside the text boxes are kept as view tags: the birthday button
 * holds "year|month|day", and each region button holds a region id set by the region picker
 * through onActivityResult. onSave reads these tags and the inputs, sends them with NetHelper.get
 * on an AsyncTask behind a progress dialog, and on success copies the values into the cached
 * Account before closing.
 */
package com.norrofen.job.ui.activity.mine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.controller.adapter.KeyValueArrayAdapter;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.ResourceHelper;
import com.norrofen.job.util.Util;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBasicActivity extends TemplateActivity implements View.OnClickListener{
	/**
	 * Request codes passed to the region picker, so onActivityResult knows which region button the
	 * result belongs to.
	 */
	public static final int REQUEST_NOW = 0;
	public static final int REQUEST_ORIGINAL = 1;
	
	EditText name;
	
	RadioButton male;
	RadioButton female;
	
	Button birthday;
	EditText phone;
	TextView email;
	EditText major;
	EditText tall;
	EditText qq;
	EditText homepage;
	Button selectNowRegion;
	Button selectOriginalRegion;
	
	Spinner workExperience;
	Spinner degreeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
		bindData();
	}

	private void setupInitViews()
	{		
		setContentView(R.layout.activity_update_resume_basic);
		
		name = (EditText)this.findViewById(R.id.name);
		name.clearFocus();
		
		male = (RadioButton)this.findViewById(R.id.male);
		female = (RadioButton)this.findViewById(R.id.female);
		
		birthday = (Button)this.findViewById(R.id.birthday);
		phone = (EditText)this.findViewById(R.id.phone);
		email = (TextView)this.findViewById(R.id.email);
		major = (EditText)this.findViewById(R.id.major);
		tall = (EditText)this.findViewById(R.id.tall);
		qq = (EditText)this.findViewById(R.id.qq);
		homepage = (EditText)this.findViewById(R.id.homepage);
		selectNowRegion = (Button)this.findViewById(R.id.selectNowRegion);
		// Both region buttons use this activity's onClick, which picks the request code from the
		// view id.
		selectNowRegion.setOnClickListener(this);
		
		selectOriginalRegion = (Button)this.findViewById(R.id.selectOriginalRegion);
		selectOriginalRegion.setOnClickListener(this);
		
		//初始化工作经验下拉框
		workExperience = (Spinner)this.findViewById(R.id.workExperience);
		// onSave sends the spinners' getSelectedItemId, and bindData maps the stored value back to
		// a position with ResourceHelper.getEnumIndex. Both rely on these same string arrays.
		String[] works = getResources().getStringArray(R.array.arr_working_experience);
		KeyValueArrayAdapter workAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, works);
		workExperience.setAdapter(workAdapter);
		
		//初始化学历下拉框
		degreeList = (Spinner)this.findViewById(R.id.degree);
		String[] degrees = getResources().getStringArray(R.array.arr_degree);
		KeyValueArrayAdapter degreeAdapter = new KeyValueArrayAdapter(this, android.R.layout.simple_spinner_item, degrees);
		degreeList.setAdapter(degreeAdapter);
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{  
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves both region buttons unchanged.
        if (resultCode != RESULT_OK)
        	return;
        
        if (data != null)
        {
        	// The picker returns only an id under "region_id". Its name is looked up in the local
        	// RegionDB, and an empty or unknown id is ignored.
        	String regionID = data.getStringExtra("region_id");
        	if (TextUtils.isEmpty(regionID))
        		return;
        	
        	Region r = new RegionDB().getRegion(regionID);
        	if (r == null )
        		return;
        	
        	if (requestCode == REQUEST_NOW)
        	{
	        	this.selectNowRegion.setText(r.name);
	        	// The tag holds the region id that onSave sends as liveAreaInput; the button text
	        	// is only for display and is copied to nowAreaName after a successful save.
	        	this.selectNowRegion.setTag(r.regionID);
        	}
        	else if (requestCode == REQUEST_ORIGINAL)
        	{
        		this.selectOriginalRegion.setText(r.name);
        		// This id is sent as residence, and the text is stored as areaName.
        		this.selectOriginalRegion.setTag(r.regionID);
        	}
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.selectNowRegion:
				ActionHelper.startSelectRegionActivity(this, REQUEST_NOW);
				break;
			case R.id.selectOriginalRegion:
				ActionHelper.startSelectRegionActivity(this, REQUEST_ORIGINAL);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void bindData()
	{
		try
		{
			Account account = AccountManager.getInstance().getLoggedAccount();
			name.setText(account.name);
			male.setChecked("M".equals(account.sex));
			female.setChecked("F".equals(account.sex));
			
			String date = account.birthday+"";
			// Any birthday whose string form is not exactly 8 characters falls back to 19900101.
			// For example "19851203" gives the text 1985年12月03日 and the tag "1985|12|03".
			if (TextUtils.isEmpty(date) || date.length()!=8)
				date = "19900101";
			
			String y = date.substring(0, 4);
			String m = date.substring(4, 6);
			String d = date.substring(6, 8);

			birthday.setText(y+"年"+m+"月"+d+"日");
			// The tag, not the button text, is what onSave and onSelectBirthday parse.
			birthday.setTag(y+"|"+m+"|"+d);
			
			workExperience.setSelection(ResourceHelper.getEnumIndex(R.array.arr_working_experience, account.workLen));
			// Only the region names are shown here; the tags that onSave sends as region ids are
			// set only after a pick in onActivityResult.
			selectNowRegion.setText(account.nowAreaName);
			phone.setText(account.mobile);
			email.setText(account.email);
			degreeList.setSelection(ResourceHelper.getEnumIndex(R.array.arr_degree, account.degree));
			major.setText(account.professional);
			selectOriginalRegion.setText(account.areaName);
			tall.setText(account.height);
			qq.setText(account.qq);
			homepage.setText(account.homePage);
		}
		catch(Exception ex)
		{
			// An exception stops binding at that field, so the remaining inputs keep their layout
			// values.
			ex.printStackTrace();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id produces the same indeterminate "saving" dialog; onSave shows it with id
		// 0 and dismisses it with the same id.
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage("保存中...");
		dlg.setIndeterminate(true);
		return dlg;
	}
	
	@Override
	protected void setupTitleBar() {
		titleBar.setRightButtonVisible(true);
		titleBar.setRightButtonText("保存");
		titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
			@Override
			public void onRightButtonClicked() {
				// The right button saves, and the left button closes without saving.
				onSave();
			}
			@Override
			public void onLeftButtonClicked() {
				finish();
			}
		});
	}
	
	//保存
	private void onSave()
	{
		final JSONObject data = new JSONObject();
		
		final String n = name.getText().toString().trim();
		final String s = male.isChecked() ? "M" : "F";
		final String p = phone.getText().toString().trim();
		final String e = email.getText().toString().trim();
		final String m = major.getText().toString().trim();
		final String t = tall.getText().toString().trim();
		final String q = qq.getText().toString().trim();
		final String h = homepage.getText().toString().trim();
		
		// These defaults are sent only when the birthday tag is empty.
		String year = "1970";
		String month = "01";
		String day = "01";

		final String bi;
		final String birthdayStr = (String) birthday.getTag();

		if (!TextUtils.isEmpty(birthdayStr)) {
			// split takes a regex, so the pipe is escaped. The date picker writes unpadded parts,
			// which are padded here: "1990|3|7" becomes 1990, 03, 07, and bi becomes "19900307".
			String[] strs = birthdayStr.split("\\|");
			year = strs[0];
			month = strs[1];
			day = strs[2];
			if (month.length() == 1)
				month = "0" + month;
			if (day.length() == 1)
				day = "0" + day;
		}
		bi = year + month + day;

		// Spinner item ids are sent as decimal strings.
		final String workLen = workExperience.getSelectedItemId() + "";
		final String degree = degreeList.getSelectedItemId() + "";

		final String nowRegion = (String)selectNowRegion.getTag();
		final String originalRegion = (String)selectOriginalRegion.getTag();
		
		try
		{
			
			data.put("year", year);
			data.put("month", month);
			data.put("day", day);
			data.put("degree", degree);
			data.put("workLenght", workLen);
			// Only free-text fields are URL-encoded, using the platform default charset of the
			// one-argument URLEncoder.encode. Sex, region ids, date parts and spinner ids go in as
			// they are.
			data.put("name", URLEncoder.encode(n));
			data.put("sex", s);
			data.put("liveAreaInput", nowRegion);
			data.put("mobile", URLEncoder.encode(p));
			data.put("email", URLEncoder.encode(e));
			data.put("profession", URLEncoder.encode(m));
			data.put("residence", originalRegion);
			data.put("height", URLEncoder.encode(t));
			data.put("qq", URLEncoder.encode(q));
			data.put("homePage", URLEncoder.encode(h));
		}catch(JSONException e1)
		{
			// A JSONException is only logged, and the request is still sent with whatever fields
			// were added.
			e1.printStackTrace();
		}
		
		new AsyncTask<Void, Void, RequestResult>(){
			
			@Override
			protected void onPreExecute() {
				showDialog(0); 
			}

			@Override
			protected RequestResult doInBackground(Void... params) {
				// The network call runs off the main thread; the pre and post steps run on it.
				return NetHelper.get(GlobalConstant.UPDATE_BASE_INFO, data);
			}
			
			@Override
			protected void onPostExecute(RequestResult result) {
				dismissDlg(0);
				
				// On success the cached account gets the unencoded values, so screens that read
				// AccountManager's account, such as the résumé preview, show the edits without
				// reloading.
				if (!result.hasError(UpdateBasicActivity.this )){
					Account account = AccountManager.getInstance().getLoggedAccount();
					account.name = n;
					account.sex = s;
					account.mobile = p;
					account.email = e;
					account.professional = m;
					account.height = t;
					account.qq = q;
					account.homePage = h;		
					account.birthday = bi;
					// Spinner selections are read again when the response arrives, not captured at
					// submit time like the text fields.
					account.workLen= (int) workExperience.getSelectedItemId();
				    account.degree = (int) degreeList.getSelectedItemId();
					account.nowAreaName = selectNowRegion.getText().toString();
					account.areaName = selectOriginalRegion.getText().toString();
					// Completeness comes from "total" in the response; optInt keeps the old value
					// if the key is absent.
					account.completity = result.data.optInt("total", account.completity);
					
					Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	protected void setupLabel() {
		this.label.setText("我的 > 个人信息修改(必填)");
		this.labelIcon.setImageResource(R.drawable.icon_mine);
	}
	
	@Override
	protected void setupBottomBar() {
		this.selectTab(3);
	}
	
	/**
	 * 选择出生日期
	 */
	public void onSelectBirthday(View v)
	{
		DatePickerDialog.OnDateSetListener dp = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear from DatePicker starts at 0, so 1 is added. The tag parts are left
				// unpadded, and onSave pads them.
				birthday.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
				birthday.setTag(year + "|" + (monthOfYear + 1) + "|" + dayOfMonth);
			}
		};
		
		// 默认值与标签一致：完整年份、1 起始的月份、月中的日
		Date nowDate = new Date(System.currentTimeMillis());
		// Date.getYear counts from 1900 and getMonth starts at 0. These give today's date as the
		// picker default when no tag can be parsed.
		int year = nowDate.getYear() + 1900;
		int month = nowDate.getMonth() + 1;
		int day = nowDate.getDate();
		
		String defaultValue = (String)birthday.getTag();
		if (!TextUtils.isEmpty(defaultValue))
		{
			String[] strs = defaultValue.split("\\|");
			// Only a tag with exactly three parts is used, and each part falls back to today's
			// value if it does not parse.
			if (strs != null && strs.length == 3)
			{
				year = Util.Integer.tryParse(strs[0], year);
				month = Util.Integer.tryParse(strs[1], month);
				day = Util.Integer.tryParse(strs[2], day);
			}
		}
		
		// The month is converted back to DatePicker's 0-based month.
		DatePickerDialog dlg = new DatePickerDialog(this, dp, year, month - 1, day);
		dlg.show();
		
	}
}
