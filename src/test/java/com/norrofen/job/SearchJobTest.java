/*
 * End-to-end Robolectric tests that drive the job search screens and wait on their asynchronous
 * loads. They cover the home search, paging of the result list, category pickers, the condition
 * panel, recommendations after login, the job frame's tabs, applying, and the bottom tab bar. The
 * helpers at the end do the shared work: open builds an activity through setup(), search and job
 * build the launch intents, rows waits until a list holds n jobs below its header, shown waits for
 * the frame's current tab to show a text, and choose clicks a category by name. Tests share the
 * "pref" preferences and the signed-in account held by AccountManager.
 */
package com.norrofen.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.ui.activity.etc.MoreActivity;
import com.norrofen.job.ui.activity.job.CompanyDetailActivity;
import com.norrofen.job.ui.activity.job.JobDetailActivity;
import com.norrofen.job.ui.activity.job.JobFrameActivity;
import com.norrofen.job.ui.activity.mine.MineActivity;
import com.norrofen.job.ui.activity.msg.MessageListActivity;
import com.norrofen.job.ui.activity.search.RecommendActivity;
import com.norrofen.job.ui.activity.search.SearchActivity;
import com.norrofen.job.ui.activity.search.SearchResultActivity;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchJobTest extends AppTest {

	@Test
	public void keywordSearchListsCountAndPagesUntilTheTotal() {
		SearchActivity home = open(SearchActivity.class, null);
		home.findViewById(R.id.search).performClick();
		// An empty keyword only raises a toast; no result screen is started.
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(activityShadow(home).getNextStartedActivity());

		((EditText) home.findViewById(R.id.keyword)).setText(" 工程师 ");
		home.findViewById(R.id.search).performClick();
		SearchResultActivity res = open(SearchResultActivity.class, activityShadow(home).getNextStartedActivity());
		// The first page holds 10 jobs, yet the total reported is 12, so more pages remain.
		ListView list = rows(res, 10);
		shadowOf(list).performItemClick(0); // the header row opens nothing
		assertNull(activityShadow(res).getNextStartedActivity());
		assertEquals("搜索结果  (12条)", text(res, R.id.resultCount));
		assertEquals("搜索条件： \"工程师\"", text(res, R.id.searchMsg));
		// Selecting the last row asks for the next page, which brings the list to the full 12
		// jobs.
		list.setSelection(list.getCount() - 1);
		rows(res, 12);
		// At the total, a further scroll to the end must leave the loading indicator hidden rather
		// than ask for a page that does not exist.
		list.setSelection(list.getCount() - 1);
		Host.waitFor(() -> true); // one pass of the main looper: its layout calls onScroll
		assertEquals(View.GONE, res.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void keywordFromHomeIsRedInTheResultRows() {
		SearchActivity home = open(SearchActivity.class, null);
		((EditText) home.findViewById(R.id.keyword)).setText("工程师");
		home.findViewById(R.id.search).performClick();
		ListView list = rows(open(SearchResultActivity.class, activityShadow(home).getNextStartedActivity()), 10);
		// Position 1 is the first job, because position 0 is the header.
		Spanned name = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.jobName)).getText();
		ForegroundColorSpan[] red = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertEquals("工程师", name.subSequence(name.getSpanStart(red[0]), name.getSpanEnd(red[0])).toString());
	}

	@Test
	public void failedPageIsAskedAgainOnScrollAndOnRetry() {
		SearchResultActivity res = open(SearchResultActivity.class, search("工程师"));
		ListView list = rows(res, 10);
		// From here network(false) makes page requests fail, which the retry dialog's message
		// confirms.
		network(false);
		for (int i = 0; i < 2; i++) { // cancelled, then asked again as the user scrolls on
			list.setSelection(list.getCount() - 1);
			assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& "网络不可用，是否重试?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			if (i == 0) {
				// Cancelling drops the failed request; the touch scroll reported next lets the
				// following scroll to the end ask for the page again.
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				res.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
		}
		network(true);
		// With the network back, Retry fetches the missing page: 10 + 2 = 12 jobs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> list.getCount() - 1 == 12));
	}

	@Test
	public void levelOneCategoryOnHomeOpensLevelTwoThenResults() {
		SearchActivity home = open(SearchActivity.class, null);
		shadowOf((ListView) home.findViewById(R.id.jobCategories)).performItemClick(1); // 0 is the header
		ShadowActivity.IntentForResult pick = activityShadow(home).getNextStartedActivityForResult();
		// The level-two picker is started for a result under this request code, which the home
		// screen gets back on return.
		assertEquals(65552, pick.requestCode);
		SelectCategoryActivity level2 = open(SelectCategoryActivity.class, pick.intent);
		choose(level2, "软件开发");
		assertTrue(level2.isFinishing());
		// Handing the picker's result back to the home screen makes it start a search by that
		// category.
		activityShadow(home).receiveResult(pick.intent, activityShadow(level2).getResultCode(), activityShadow(level2).getResultIntent());
		SearchResultActivity res = open(SearchResultActivity.class, activityShadow(home).getNextStartedActivity());
		rows(res, 5);
		assertEquals("搜索条件： \"软件开发\"", text(res, R.id.searchMsg));
		assertEquals("搜索结果  (5条)", text(res, R.id.resultCount));
	}

	@Test
	public void changedConditionSearchesAgainAndIsKept() {
		SearchResultActivity res = open(SearchResultActivity.class, search("工程师"));
		rows(res, 10);
		View panel = res.findViewById(R.id.conditionLay);
		res.findViewById(R.id.changeSearch).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// While the condition panel is open, Back only hides it and leaves the screen running.
		res.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(res.isFinishing());

		res.findViewById(R.id.changeSearch).performClick();
		res.findViewById(R.id.selectCategory).performClick();
		ShadowActivity.IntentForResult pick = activityShadow(res).getNextStartedActivityForResult();
		SelectCategoryActivity level1 = open(SelectCategoryActivity.class, pick.intent);
		choose(level1, "计算机/互联网");
		Intent forward = activityShadow(level1).getNextStartedActivity();
		assertTrue(level1.isFinishing());
		// The mask isolates the one flag bit; other flags on the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, forward.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		SelectCategoryActivity level2 = open(SelectCategoryActivity.class, forward);
		choose(level2, "软件开发");
		// FORWARD_RESULT: level 2's result reaches the caller under the caller's request code
		activityShadow(res).callOnActivityResult(pick.requestCode, activityShadow(level2).getResultCode(), activityShadow(level2).getResultIntent());
		assertEquals("软件开发", text(res, R.id.selectCategory));
		((Spinner) res.findViewById(R.id.workExperience)).setSelection(2); // 3|1年以上
		((Spinner) res.findViewById(R.id.degree)).setSelection(3); // 4|本科
		ArrayList<View> confirm = new ArrayList<View>();
		// The panel's confirm button is found by its label, since it is not looked up by id here.
		panel.findViewsWithText(confirm, "确定", View.FIND_VIEWS_WITH_TEXT);
		confirm.get(0).performClick();

		// All four conditions together narrow the 12 keyword hits to 2.
		rows(res, 2);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("搜索条件： \"工程师+软件开发+1年以上+本科\"", text(res, R.id.searchMsg));
		assertEquals("搜索结果  (2条)", text(res, R.id.resultCount));
		SharedPreferences p = res.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The conditions are stored as the keyword, the category id, and the spinner codes: 3 for
		// work length and 4 for degree.
		assertEquals("工程师 101001 3 4", p.getString("keyword", "") + " " + p.getString("category_id", "") + " "
				+ p.getInt("work_length", 0) + " " + p.getInt("degree", 0));
	}

	@Test
	public void recommendAsksForLoginThenListsByAccountAndPrefs() throws Exception {
		RecommendActivity rec = open(RecommendActivity.class, null);
		// Without an account, Recommend starts LoginActivity for a result instead of listing jobs.
		ShadowActivity.IntentForResult login = activityShadow(rec).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		Account user = signIn(false); // intention 软件开发, 1年以上, 本科
		// The account is signed out again, so the login screen itself must perform the sign-in.
		AccountManager.getInstance().setLoggedAccount(null);
		LoginActivity screen = open(LoginActivity.class, login.intent);
		((EditText) screen.findViewById(R.id.username)).setText(user.account);
		((EditText) screen.findViewById(R.id.password)).setText(user.pwd);
		screen.findViewById(R.id.login).performClick();
		assertTrue(Host.waitFor(screen::isFinishing));
		// Returning the login result makes Recommend load its list from the account's intention.
		activityShadow(rec).receiveResult(login.intent, activityShadow(screen).getResultCode(), activityShadow(screen).getResultIntent());
		rows(rec, 2);
		assertEquals("我们根据条件 \"软件开发+1年以上+本科\" 为您推荐职位", text(rec, R.id.recommendMsg));
		assertTrue(rec.findViewById(R.id.tabRecommend).isSelected());

		// Values written to "pref" replace the account's category and degree for a fresh screen:
		// 103000 gives 财务/会计 and 3 gives 大专.
		rec.getSharedPreferences("pref", 0).edit().putString("category_id", "103000").putInt("degree", 3).commit();
		RecommendActivity again = open(RecommendActivity.class, null);
		rows(again, 1);
		assertEquals("我们根据条件 \"财务/会计+1年以上+大专\" 为您推荐职位", text(again, R.id.recommendMsg));
	}

	@Test
	public void jobFrameShowsItsThreeTabsDialsAndOpensOtherJobs() {
		SearchResultActivity res = open(SearchResultActivity.class, search("Java开发"));
		// Position 1 is the only job below the header.
		shadowOf(rows(res, 1)).performItemClick(1);
		JobFrameActivity frame = open(JobFrameActivity.class, activityShadow(res).getNextStartedActivity());
		// Host.texts puts each text on its own line, so the tab labels read in order.
		assertEquals("职位详情\n公司详情\n其它职位\n", Host.texts(frame.findViewById(android.R.id.tabs)));
		Activity detail = shown(frame, JobDetailActivity.class, "Java开发工程师");
		assertEquals("北京云帆科技有限公司", text(detail, R.id.companyName));
		// The call button starts a dial intent with the company's phone number.
		detail.findViewById(R.id.call).performClick();
		Intent dial = activityShadow(frame).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62345678", dial.getData().toString());

		TabHost tabs = (TabHost) frame.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		assertEquals("北京云帆科技有限公司", text(shown(frame, CompanyDetailActivity.class, "100-499人"), R.id.companyName));
		// The title bar's right button is hidden on the company tab.
		assertEquals(View.GONE, frame.findViewById(R.id.rightButton).getVisibility());
		tabs.setCurrentTab(2);
		shown(frame, null, "产品经理").findViewById(R.id.jobName).performClick(); // the first of the company's jobs
		Intent other = activityShadow(frame).getNextStartedActivity();
		assertEquals(JobFrameActivity.class.getName(), other.getComponent().getClassName());
		// The company's other job opens a new frame keyed by that job's id.
		assertEquals(1005L, other.getLongExtra("job_id", 0));
	}

	@Test
	public void applyNeedsLoginAndCompleteResumeThenServerRecordsIt() throws Exception {
		JobFrameActivity frame = open(JobFrameActivity.class, job(1001L, 1L));
		View apply = shown(frame, JobDetailActivity.class, "Java开发工程师").findViewById(R.id.btnApply);
		// Applying while signed out sends the user to the login screen.
		apply.performClick();
		assertEquals(LoginActivity.class.getName(), activityShadow(frame).getNextStartedActivity().getComponent().getClassName());
		signIn(false);
		apply.performClick();
		// A resume scoring below 70 points is refused before any request is sent.
		assertEquals("申请失败，简历完整度不足70分，请完善简历", ShadowToast.getTextOfLatestToast());
		signIn(true);
		frame.findViewById(R.id.rightButton).performClick(); // the title bar's "申请"
		assertTrue(Host.waitFor(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast())));
		// The server's apply list confirms the job was recorded, with job 1001 first.
		assertEquals(1001L, NetHelper.get(GlobalConstant.REQUEST_LIST_URL, null).data
				.getJSONArray("applyList").getJSONObject(0).getLong("jobID"));
	}

	@Test
	public void expiredJobAndCompanyOnlyFrameOfferNoApply() {
		JobFrameActivity frame = open(JobFrameActivity.class, job(1006L, 1L));
		Activity detail = shown(frame, JobDetailActivity.class, "UI设计师");
		TextView right = (TextView) frame.findViewById(R.id.rightButton);
		// An expired job shows a disabled "已过期" in the title bar and no apply button.
		assertEquals("已过期", right.getText().toString());
		assertFalse(right.isEnabled());
		assertEquals(View.GONE, detail.findViewById(R.id.btnApply).getVisibility());

		JobFrameActivity company = open(JobFrameActivity.class, job(0L, 1L)); // as a message's company link
		shown(company, CompanyDetailActivity.class, "100-499人");
		assertEquals(View.GONE, company.findViewById(R.id.rightButton).getVisibility());
		// a message's job link, on a company tab opened before the job (and so its company) has loaded
		shown(open(JobFrameActivity.class, job(1001L, 0L).putExtra("index", 1)), CompanyDetailActivity.class, "100-499人");
		// The other-jobs tab likewise fills once the job has named its company.
		shown(open(JobFrameActivity.class, job(1001L, 0L).putExtra("index", 2)), null, "产品经理");
	}

	@Test
	public void eachBottomTabOpensItsScreenSelected() throws Exception {
		// Signing in first lets the tabs that need an account open their own screens.
		signIn(true);
		int[] tabs = { R.id.tabRecommend, R.id.tabMsg, R.id.tabMine, R.id.tabMore, R.id.tabSearch };
		Class<?>[] screens = { RecommendActivity.class, MessageListActivity.class, MineActivity.class,
				MoreActivity.class, SearchActivity.class };
		Activity screen = open(SearchActivity.class, null);
		// Each screen is opened from the one before it, ending back on Search, and exactly its own
		// tab must be selected.
		for (int i = 0; i < tabs.length; i++) {
			screen.findViewById(tabs[i]).performClick();
			Intent next = activityShadow(screen).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			screen = open(screens[i].asSubclass(Activity.class), next);
			for (int tab : tabs) {
				assertEquals(tab == tabs[i], screen.findViewById(tab).isSelected());
			}
		}
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}


	private static Intent search(String keyword) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", keyword);
	}

	private static Intent job(long jobID, long companyID) {
		return new Intent(RuntimeEnvironment.getApplication(), JobFrameActivity.class).putExtra("job_id", jobID)
				.putExtra("company_id", companyID);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The result list, once it holds n jobs below its header. */
	private static ListView rows(Activity activity, int n) {
		ListView list = (ListView) activity.findViewById(R.id.results);
		// Count minus one leaves out the header; a failure message shows how many jobs were
		// actually there.
		assertTrue("rows: " + (list.getCount() - 1), Host.waitFor(() -> list.getCount() - 1 == n));
		return list;
	}

	/** The frame's current tab child (of cls, if given), once it shows the text. */
	private static Activity shown(JobFrameActivity frame, Class<?> cls, String text) {
		Activity child = frame.getCurrentActivity();
		assertTrue(cls == null || cls.isInstance(child));
		// A tab's activity must report the frame as its parent, which ParentAwareShadowActivity
		// supplies.
		assertSame(frame, child.getParent());
		// Matching text plus a newline requires a whole line, so a longer text that merely
		// contains it does not count.
		assertTrue(Host.waitFor(() -> Host.texts(child.getWindow().getDecorView()).contains(text + "\n")));
		return child;
	}

	private static void choose(SelectCategoryActivity picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Category) list.getItemAtPosition(i)).name)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// The loop returns on a match, so reaching this line means no row has that name.
		fail("no category " + name);
	}

}
