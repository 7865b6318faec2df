/*
 * Shows the logged-in user's résumé as a read-only page and links each section to its edit screen.
 * onCreate only inflates the layout. The fields are filled in onLoginSucceed from the account
 * cached by AccountManager, the same object the edit screens update after a successful save. Each
 * public handler opens one edit screen through ActionHelper. Logging out closes this screen.
 */
package com.norrofen.job.ui.activity.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norrofen.job.R;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.ui.activity.common.LoginRequiredActivity;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.ResourceHelper;

public class ResumePreviewActivity extends LoginRequiredActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	private void setupInitViews()
	{
		setContentView(R.layout.activity_resume_preview);
	}
	
	@Override
	protected void setupLabel() {
		// Breadcrumb reads "Mine > Resume preview"; the edit screens in this section use the same
		// prefix and icon.
		this.label.setText("我的 > 简历预览");
		this.labelIcon.setImageResource(R.drawable.icon_mine);
	}
	
	@Override
	protected void setupBottomBar() {
		// Tab index 3 is the one every "mine" screen here selects, so the bottom bar stays on the
		// same tab while moving between them.
		this.selectTab(3);
	}
	
	/**
	 * 修改基本信息
	 */
	public void updateBasicInfo(View v)
	{
		// These handlers are public, take a View and return void, which is the signature Android
		// needs for a method named in a layout's onClick attribute; each one only starts the
		// matching edit screen.
		ActionHelper.startUpdateBasicActivity(this);
	}
	
	/**
	 * 修改自我介绍
	 */
	public void updateIntro(View v)
	{
		ActionHelper.startUpdateSelfIntroActivity(this);
	}
	
	/**
	 * 修改求职意向
	 */
	public void updateIntent(View v)
	{
		ActionHelper.startUpdateJobIntensionActivity(this);
	}
	
	/**
	 * 修改工作经验
	 */
	public void updateExp(View v)
	{
		ActionHelper.startUpdateWorkExpActivity(this);
	}
	
	/**
	 * 修改教育经历
	 */
	public void updateEdu(View v)
	{
		ActionHelper.startUpdateEduActivity(this);
	}
	
	/**
	 * 修改奖励/资格证书
	 */
	public void updateReward(View v)
	{
		ActionHelper.startUpdateRewardActivity(this);
	}

	@Override
	protected void onLogout() {
		super.onLogout();
		
		// Runs after the base logout handling so the screen still showing the previous account's
		// data is closed.
		finish();
	}

	@Override
	protected void onLoginSucceed() {
		// Text fields fall back to "--" when empty. Enum fields (work length, degree, open status,
		// arrival time) are turned into labels by ResourceHelper.getEnumDesc over the matching
		// string arrays. The name view is set here and set again further down with the "--"
		// fallback.
		Account account = AccountManager.getInstance().getLoggedAccount();
		
		((TextView)this.findViewById(R.id.name)).setText(account.name);
		
		// "M" shows 男 (male), and any other non-empty value shows 女 (female); an empty value
		// leaves the layout's default text.
		if (!TextUtils.isEmpty(account.sex))
			((TextView)this.findViewById(R.id.sex)).setText(account.sex.equals("M") ? "男" : "女");
		
		try
		{
			// The birthday is expected as an 8-character yyyyMMdd string, for example "19900315"
			// becomes 1990年03月15日. A shorter string makes substring throw, and the catch shows
			// "--" instead.
			String birthday = account.birthday+"";
			String y = birthday.substring(0, 4);
			String m = birthday.substring(4, 6);
			String d = birthday.substring(6, 8);
			((TextView)this.findViewById(R.id.birthday)).setText(y + "年" + m + "月" + d + "日");
		}
		catch(Exception ex)
		{
			((TextView)this.findViewById(R.id.birthday)).setText("--");
			ex.printStackTrace();
		}
		
		((TextView)this.findViewById(R.id.workExp)).setText(ResourceHelper.getEnumDesc(R.array.arr_working_experience, account.workLen));
		
		((TextView)this.findViewById(R.id.nowArea)).setText(TextUtils.isEmpty(account.nowAreaName) ? "--" : account.nowAreaName);
		((TextView)this.findViewById(R.id.name)).setText(TextUtils.isEmpty(account.name) ? "--" : account.name);
		((TextView)this.findViewById(R.id.mobile)).setText(TextUtils.isEmpty(account.mobile) ? "--" : account.mobile);
		((TextView)this.findViewById(R.id.email)).setText(TextUtils.isEmpty(account.email) ? "--" : account.email);
		
		((TextView)this.findViewById(R.id.degree)).setText(ResourceHelper.getEnumDesc(R.array.arr_degree, account.degree));
		((TextView)this.findViewById(R.id.profession)).setText(TextUtils.isEmpty(account.professional) ? "--" : account.professional);
		((TextView)this.findViewById(R.id.area)).setText(TextUtils.isEmpty(account.areaName) ? "--" : account.areaName);
		
		// A height of "0" counts as unset, like an empty one; otherwise " cm" is appended, for
		// example "175" becomes "175 cm".
		if (TextUtils.isEmpty(account.height) || account.height.equals("0"))
			((TextView)this.findViewById(R.id.height)).setText("--");
		else
			((TextView)this.findViewById(R.id.height)).setText(account.height + " cm");
		
		((TextView)this.findViewById(R.id.qq)).setText(TextUtils.isEmpty(account.qq) ? "--" : account.qq);
		((TextView)this.findViewById(R.id.homepage)).setText(TextUtils.isEmpty(account.homePage) ? "--" : account.homePage);
		((TextView)this.findViewById(R.id.introduction)).setText(TextUtils.isEmpty(account.introduction) ? "--" : account.introduction);
		((TextView)this.findViewById(R.id.jobType)).setText(TextUtils.isEmpty(account.showJobType) ? "--" : account.showJobType);
		((TextView)this.findViewById(R.id.expectSalary)).setText(TextUtils.isEmpty(account.showExpectationSalary) ? "--" : account.showExpectationSalary);
 		((TextView)this.findViewById(R.id.expectArea)).setText(TextUtils.isEmpty(account.intenAreaName) ? "--" : account.intenAreaName);
		((TextView)this.findViewById(R.id.expectJob)).setText(TextUtils.isEmpty(account.intenPositionName) ? "--" : account.intenPositionName);
		
		((TextView)this.findViewById(R.id.openStatus)).setText(ResourceHelper.getEnumDesc(R.array.arr_job_status,account.openResume));
		((TextView)this.findViewById(R.id.arriveTime)).setText(ResourceHelper.getEnumDesc(R.array.arr_arrive_time,account.presenceTime));
		
		// These three descriptions are only written when non-null, so a null value keeps the
		// layout's text; an empty string does clear it.
		if (account.workInfo != null)
			((TextView)this.findViewById(R.id.workDesc)).setText(account.workInfo);
		
		if (account.eduInfo != null)
			((TextView)this.findViewById(R.id.eduDesc)).setText(account.eduInfo);
		
		if (account.addMessage != null)
			((TextView)this.findViewById(R.id.awardDesc)).setText(account.addMessage);
	}
}
