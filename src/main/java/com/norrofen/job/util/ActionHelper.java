/*
 * Starts the app's screens with explicit Intents, one static method per target Activity, so
 * callers never build those Intents themselves. Methods taking a needResult or hasResult flag
 * choose between startActivityForResult, whose result comes back to the calling Activity's
 * onActivityResult with the given requestCode, and a plain startActivity. A few methods pass
 * extras, and the target must read them back under the same key names and types. Several set
 * FLAG_ACTIVITY_REORDER_TO_FRONT so that an instance already in the task is brought forward
 * instead of a second one being created.
 */
package com.norrofen.job.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrofen.job.ui.activity.account.FillUserInfoActivity;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.ui.activity.account.LogoutActivity;
import com.norrofen.job.ui.activity.account.RegisterActivity;
import com.norrofen.job.ui.activity.common.SelectRegionActivity;
import com.norrofen.job.ui.activity.common.SwitchRegionActivity;
import com.norrofen.job.ui.activity.etc.AboutUsActivity;
import com.norrofen.job.ui.activity.etc.FeedbackActivity;
import com.norrofen.job.ui.activity.etc.MoreActivity;
import com.norrofen.job.ui.activity.job.JobFrameActivity;
import com.norrofen.job.ui.activity.mine.ChangeDelegateActivity;
import com.norrofen.job.ui.activity.mine.ChangeHeadActivity;
import com.norrofen.job.ui.activity.mine.ChangeStatusActivity;
import com.norrofen.job.ui.activity.mine.MineActivity;
import com.norrofen.job.ui.activity.mine.RequestListActivity;
import com.norrofen.job.ui.activity.mine.ResumePreviewActivity;
import com.norrofen.job.ui.activity.mine.UpdateBasicActivity;
import com.norrofen.job.ui.activity.mine.UpdateEduActivity;
import com.norrofen.job.ui.activity.mine.UpdateJobIntensionActivity;
import com.norrofen.job.ui.activity.mine.UpdateRewardActivity;
import com.norrofen.job.ui.activity.mine.UpdateSelfIntroActivity;
import com.norrofen.job.ui.activity.mine.UpdateWorkExpActivity;
import com.norrofen.job.ui.activity.msg.MessageListActivity;
import com.norrofen.job.ui.activity.search.RecommendActivity;
import com.norrofen.job.ui.activity.search.SearchActivity;
import com.norrofen.job.ui.activity.search.SearchResultActivity;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;

public class ActionHelper {

	/**
	 * 启动注册Activity
	 * 
	 * @param context
	 */
	public static void startRegisterActivity(Activity context,
			boolean needResult, int requestCode) {
		// When needResult is false the requestCode is ignored. When it is true the result returns
		// to this Activity's onActivityResult carrying requestCode, such as
		// GlobalConstant.REQUEST_REGISTER.
		Intent intent = new Intent();
		intent.setClass(context, RegisterActivity.class);
		if (needResult) {
			context.startActivityForResult(intent, requestCode);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * 启动登录Activity
	 * 
	 * @param context
	 */
	public static void startLoginActivity(Activity context,
			boolean needResult, int requestCode) {
		// Uses the same branching as the register launcher, so a caller passing
		// GlobalConstant.REQUEST_LOGIN must match that code in its onActivityResult.
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		if (needResult) {
			context.startActivityForResult(intent, requestCode);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * This overload accepts any Context, not only an Activity, so it cannot ask for a result and
	 * only calls startActivity.
	 */
	public static void startLoginActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void startLogoutActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, LogoutActivity.class);
		context.startActivity(intent);
	}

	/**
	 * A null extra is skipped and the target starts with no extras; otherwise every key in the
	 * Bundle is copied into the Intent.
	 */
	public static void startSearchResultActivity(Activity context, Bundle extra) {
		Intent intent = new Intent();
		intent.setClass(context, SearchResultActivity.class);
		if (extra != null)
			intent.putExtras(extra);
		context.startActivity(intent);
	}

	public static void startSwitchRegionActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SwitchRegionActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Always launched for a result, so the caller must handle requestCode in onActivityResult to
	 * receive what this screen returns.
	 */
	public static void startSelectRegionActivity(Activity context, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, SelectRegionActivity.class);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * parentID travels as a String extra under "parent_id", so the target must read it with
	 * getStringExtra under that exact key; a null parentID is stored as a null extra.
	 */
	public static void startSelectCategoryActivity(Activity context,
			String parentID, boolean hasResult, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, SelectCategoryActivity.class);
		intent.putExtra("parent_id", parentID);
		if (hasResult)
			context.startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
	}

	public static void startSearchActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SearchActivity.class);
		// setFlags replaces any existing flags with REORDER_TO_FRONT alone: if this Activity
		// already runs in the task, it moves to the top with its state kept instead of being
		// created again.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startRecommendActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, RecommendActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	/**
	 * Reorders to the front like startSearchActivity, as do the recommend, more and mine
	 * launchers; all the other launchers here add no flags.
	 */
	public static void startMessageListActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MessageListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startMoreActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startFeedbackActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, FeedbackActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Takes a Context rather than an Activity. index goes in as an int, and job_id and company_id
	 * as longs, so the target must use getIntExtra and getLongExtra respectively; reading a long
	 * extra as an int returns the default value.
	 */
	public static void startJobFrame(Context context, long jobID,
			long companyID, int index) {
		Intent intent = new Intent(context, JobFrameActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("job_id", jobID);
		intent.putExtra("company_id", companyID);
		context.startActivity(intent);
	}

	/**
	 * Brings an existing MineActivity forward rather than stacking a new one, the same way
	 * startSearchActivity does.
	 */
	public static void startMineActivity(Activity context) {
		Intent intent = new Intent(context, MineActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startAboutUsActivity(Activity context) {
		Intent intent = new Intent(context, AboutUsActivity.class);
		context.startActivity(intent);
	}

	public static void startChangeStatusActivity(Activity context) {
		Intent intent = new Intent(context, ChangeStatusActivity.class);
		context.startActivity(intent);
	}

	public static void startChangeHeadActivity(Activity context) {
		Intent intent = new Intent(context, ChangeHeadActivity.class);
		context.startActivity(intent);
	}

	public static void startChangeDelegateActivity(Activity context) {
		Intent intent = new Intent(context, ChangeDelegateActivity.class);
		context.startActivity(intent);
	}

	public static void startResumePreviewActivity(Activity context) {
		Intent intent = new Intent(context, ResumePreviewActivity.class);
		context.startActivity(intent);
	}

	public static void startRequestListActivity(Activity context) {
		Intent intent = new Intent(context, RequestListActivity.class);
		context.startActivity(intent);
	}

	public static void startFillUserInfoActivity(Activity context) {
		Intent intent = new Intent(context, FillUserInfoActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The resume-editing launchers from here down pass no extras, set no flags and request no
	 * result.
	 */
	public static void startUpdateBasicActivity(Activity context) {
		Intent intent = new Intent(context, UpdateBasicActivity.class);
		context.startActivity(intent);
	}

	public static void startUpdateSelfIntroActivity(Activity context) {
		Intent intent = new Intent(context, UpdateSelfIntroActivity.class);
		context.startActivity(intent);
	}

	public static void startUpdateWorkExpActivity(Activity context) {
		Intent intent = new Intent(context, UpdateWorkExpActivity.class);
		context.startActivity(intent);
	}

	public static void startUpdateEduActivity(Activity context) {
		Intent intent = new Intent(context, UpdateEduActivity.class);
		context.startActivity(intent);
	}

	public static void startUpdateRewardActivity(Activity context) {
		Intent intent = new Intent(context, UpdateRewardActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Like the launchers above it, this starts the screen with a bare explicit Intent.
	 */
	public static void startUpdateJobIntensionActivity(Activity context) {
		Intent intent = new Intent(context, UpdateJobIntensionActivity.class);
		context.startActivity(intent);
	}

}
