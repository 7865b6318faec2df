/*
 * Drives the More tab and the screens it opens (message list, feedback, about us, update check,
 * region switch and exit) through Robolectric against the stub server. Each test builds its
 * screens with Robolectric.buildActivity, follows a click by taking the intent the shadow recorded
 * through next(), and uses Host.waitFor so background requests and the main looper finish before
 * it asserts. withMessages creates messages on the server by applying to jobs and then syncs the
 * counts, so it has to run before the message list opens. The signed-in account and the databases
 * are the only state carried between steps, and AppTest.reset clears them after each test.
 */
package com.norrofen.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.SyncManager;
import com.norrofen.job.business.model.*;
import com.norrofen.job.ui.activity.common.SwitchRegionActivity;
import com.norrofen.job.ui.activity.etc.*;
import com.norrofen.job.ui.activity.job.JobFrameActivity;
import com.norrofen.job.ui.activity.msg.MessageListActivity;
import com.norrofen.job.ui.activity.search.*;
import com.norrofen.job.ui.widget.ClickSpan;
import com.norrofen.job.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class MessagesMoreTest extends AppTest {

	@Test
	public void messagesShowLinksPageOnScrollAndReloadOnRefresh() throws Exception {
		// Applies to the 24 jobs 1001 to 1024; the paging below expects 21 messages in all, loaded
		// ten per page, so the count goes 10, 20, 21.
		withMessages(1024);
		ListView list = (ListView) openMessages(more()).get().findViewById(R.id.msgs);
		// Waiting for getChildCount() > 0 as well means rows are laid out, so getChildAt(0) below
		// returns a row.
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && list.getChildCount() > 0));
		View row = list.getChildAt(0);
		TextView title = (TextView) row.findViewById(R.id.title), read = (TextView) row.findViewById(R.id.read);
		assertEquals("您已成功申请北京云帆科技有限公司的数据分析工程师职位，请耐心等待企业回复。", title.getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("未读", read.getText().toString());
		// An unread row shows its read label in red and its title in black.
		assertEquals(Color.RED, read.getCurrentTextColor());
		assertEquals(Color.BLACK, title.getCurrentTextColor());

		Activity screen = (Activity) list.getContext();
		// clickLink fires the ClickSpan that covers the company name inside the title and returns
		// the intent it started.
		Intent company = clickLink(screen, title, "北京云帆科技有限公司");
		assertEquals(JobFrameActivity.class.getName(), company.getComponent().getClassName());
		assertEquals(1, company.getLongExtra("company_id", 0));
		assertEquals(1024, clickLink(screen, title, "数据分析工程师").getLongExtra("job_id", 0));

		network(false); // page 2 fails and is cancelled; the user's next scroll asks for it again
		list.setSelection(9);
		assertTrue(Host.waitFor(() -> "网络不可用，是否重试?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The negative button cancels the failed page; the test then restores the network before
		// asking for the page again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		network(true);
		((MessageListActivity) screen).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The touch-scroll state fed to onScrollStateChanged just above stands for the user's next
		// scroll, so selecting the last row of page 1 again requests page 2.
		list.setSelection(9);
		assertTrue(Host.waitFor(() -> list.getCount() == 20));
		list.setSelection(19);
		assertTrue(Host.waitFor(() -> list.getCount() == 21)); // the account's total

		screen.findViewById(R.id.rightButton).performClick(); // 刷新
		// The refresh empties the list at once, before the reload's first page arrives.
		assertEquals(0, list.getCount());
		assertTrue(Host.waitFor(() -> list.getCount() == 10));
		list.setSelection(9); // paging works again after a reload
		assertTrue(Host.waitFor(() -> list.getCount() == 20));
		assertNotEquals(list.getItemIdAtPosition(0), list.getItemIdAtPosition(10)); // page 2, not page 1 again
	}

	@Test
	public void seenMessagesMarkedReadOnPauseAndBadgeFollows() throws Exception {
		// Signing in first lets the badge be checked with an account that has no messages yet.
		signIn(false);
		MoreActivity more = more();
		TextView badge = (TextView) more.findViewById(R.id.tabMsg).findViewById(R.id.num);
		assertEquals(View.GONE, badge.getVisibility()); // no messages
		Account a = withMessages(1005);
		assertTrue(Host.waitFor(() -> badge.getVisibility() == View.VISIBLE)); // by the broadcast
		assertEquals("5", badge.getText().toString());

		ActivityController<MessageListActivity> c = openMessages(more);
		ListView list = (ListView) c.get().findViewById(R.id.msgs);
		TextView ownBadge = (TextView) c.get().findViewById(R.id.tabMsg).findViewById(R.id.num);
		assertTrue(Host.waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0));
		assertEquals("5", ownBadge.getText().toString());
		// seen counts the rows on screen, for example rows 0 to 2 give 3, which leaves 2 of the 5
		// unread.
		int seen = list.getLastVisiblePosition() + 1;
		assertTrue(seen < 5);
		// Pausing marks the seen rows read; the wait covers the local count, and the next line
		// checks the server agrees.
		c.pause();
		assertTrue(Host.waitFor(() -> a.unreadMsgCount == 5 - seen));
		assertEquals(5 - seen, unreadOnServer());
		c.resume();
		assertEquals(String.valueOf(5 - seen), ownBadge.getText().toString());

		list.setSelection(4); // the rest come into view; the rows seen before are read already
		Host.waitFor(() -> list.getLastVisiblePosition() == 4);
		c.pause();
		// Waiting for any change and then asserting 0 turns a partial mark into a failure instead
		// of a timeout.
		assertTrue(Host.waitFor(() -> a.unreadMsgCount != 5 - seen));
		assertEquals(0, a.unreadMsgCount);
		assertEquals(0, unreadOnServer());
		c.resume();
		assertEquals(View.GONE, ownBadge.getVisibility());
	}

	@Test
	public void feedbackNeedsTextAndIsSubmitted() throws Exception {
		// signIn(true) stores a phone, and parseDetail loads it into the account, so the feedback
		// screen can fill the contact field.
		Account a = signIn(true);
		Account.parseDetail(a, NetHelper.get(GlobalConstant.FETCH_FULL_INFO_URL, null).data); // as Mine loads it
		MoreActivity more = more();
		more.findViewById(R.id.feedback).performClick();
		FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, next(more)).setup().get();
		assertEquals("电话：13800000000", ((EditText) fb.findViewById(R.id.contact)).getText().toString());

		// With no content there is a toast, no dialog (so no request) and the screen stays open.
		fb.findViewById(R.id.ok).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no request
		assertFalse(fb.isFinishing());

		((EditText) fb.findViewById(R.id.content)).setText("希望增加夜班职位 & 兼职");
		fb.findViewById(R.id.ok).performClick();
		assertTrue(Host.waitFor(fb::isFinishing));
		assertEquals("提交成功, 感谢您的反馈", ShadowToast.getTextOfLatestToast());
		ListView msgs = (ListView) openMessages(more).get().findViewById(R.id.msgs); // the reply has no placeholders
		assertTrue(Host.waitFor(() -> msgs.getCount() == 1));
	}

	@Test
	public void aboutUsShowsSectionsWithDialablePhones() {
		MoreActivity more = more();
		more.findViewById(R.id.aboutUs).performClick();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next(more)).setup().get();
		ViewGroup holder = (ViewGroup) about.findViewById(R.id.holder);
		// The regex, with (?s) letting . span lines, checks the three headings appear in order
		// with any text between them.
		assertTrue(Host.waitFor(() -> holder.getChildCount() == 3));
		assertTrue(Host.texts(holder).matches("(?s)关于我们\n.*联系我们\n.*免责声明\n.*"));
		TextView desc = (TextView) holder.getChildAt(1).findViewById(R.id.desc);
		String text = desc.getText().toString();
		assertTrue(text, text.startsWith("客服热线：4000000000") && text.contains("商务合作：010-88886666"));
		// No "{{" left means every placeholder in the text was filled.
		assertFalse(text.contains("{{"));
		Spanned s = (Spanned) desc.getText();
		// One call icon per phone number, so two ImageSpans.
		assertEquals(2, s.getSpans(0, s.length(), ImageSpan.class).length); // the call icons
		Intent dial = clickLink(about, desc, "010-88886666");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-88886666", dial.getDataString());
	}

	@Test
	public void updateCheckOffersNewerVersionAndRejectsForeignPackage() {
		MoreActivity more = more();
		more.findViewById(R.id.update).performClick(); // installed 1, server 1
		// Waits for the check's dialog to close; the latest alert still being the ProgressDialog
		// means no offer was shown after it.
		assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no offer
		assertNull(ShadowToast.getTextOfLatestToast());

		// Setting the installed versionCode to 0 makes the server's version newer, so the next
		// check offers an update.
		shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionCode = 0;
		more.findViewById(R.id.update).performClick();
		assertTrue(Host.waitFor(() -> "有更新版本，是否现在更新?".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // the download's
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The stub serves a package that fails the check, so the download ends in this toast.
		assertTrue(Host.waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(100, progress.getProgress()); // read to its end, though sent without a length
		assertFalse(progress.isShowing());
		// The failed package is removed from app storage.
		assertFalse(more.getFileStreamPath("norrofen.apk").exists());
		assertNull(next(more)); // not installed
	}

	@Test
	public void switchedRegionIsKeptAndFiltersTheNextSearch() {
		MoreActivity more = more();
		more.findViewById(R.id.switchRegion).performClick();
		SwitchRegionActivity sw = Robolectric.buildActivity(SwitchRegionActivity.class, next(more)).setup().get();
		ListView regions = (ListView) sw.findViewById(R.id.regionList);
		// pick selects the province first, then the city from the list that follows; it fails the
		// test if the name is missing.
		pick(regions, "北京");
		pick(regions, "北京市");
		assertEquals("已切换到北京市", ShadowToast.getTextOfLatestToast());
		assertTrue(sw.isFinishing());
		SharedPreferences pref = sw.getSharedPreferences("pref", 0);
		// The choice is kept in the "pref" preferences as region_id and region_name.
		assertEquals("110100/北京市", pref.getString("region_id", null) + "/" + pref.getString("region_name", null));

		// A fresh home screen reads the kept region into its selector.
		SearchActivity home = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("北京市", ((TextView) home.findViewById(R.id.selectField)).getText().toString());
		((EditText) home.findViewById(R.id.keyword)).setText("工程师");
		home.findViewById(R.id.search).performClick();
		SearchResultActivity res = Robolectric.buildActivity(SearchResultActivity.class, next(home)).setup().get();
		TextView count = (TextView) res.findViewById(R.id.resultCount);
		assertTrue(Host.waitFor(() -> count.getText().toString().contains("条")));
		assertEquals("搜索结果  (5条)", count.getText().toString()); // 5 of the 12 nationwide are in Beijing
	}

	@Test
	public void exitClearsAccountAndClosesEveryScreen() throws Exception {
		signIn(false);
		SearchActivity home = Robolectric.buildActivity(SearchActivity.class).setup().get();
		MoreActivity more = more();
		// Exit signs out and finishes both the home screen built earlier and More itself.
		more.findViewById(R.id.exit).performClick();
		assertFalse(AccountManager.getInstance().isLoggedIn());
		assertTrue(home.isFinishing() && more.isFinishing());

		SearchActivity home2 = Robolectric.buildActivity(SearchActivity.class).setup().get();
		MoreActivity more2 = more();
		// The second back press comes 1000 ms after the first, which the app treats as a double
		// press and finishes every screen.
		long t = SystemClock.uptimeMillis() + 10000;
		home2.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(home2.isFinishing());
		home2.dispatchKeyEvent(new KeyEvent(t + 1000, t + 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(home2.isFinishing() && more2.isFinishing());
	}

	/** Applies to the jobs 1001..last (expired ones are refused), then syncs the counts as a login does. */
	private static Account withMessages(int last) throws Exception {
		// Reuses an account already signed in, so a test that signed in first keeps its account.
		Account a = AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getLoggedAccount() : signIn(false);
		// Results are not checked, since some of these applications are refused.
		for (int id = 1001; id <= last; id++) {
			NetHelper.get(GlobalConstant.APPLY_JOB_URL, new JSONObject().put("jobID", id));
		}
		SyncManager.getInstance().syncMsgStauts(CustomApplication.getContext());
		// Waits until the synced counts reach the account before the list is opened.
		assertTrue(Host.waitFor(() -> a.totalMsgCount > 0));
		return a;
	}

	private static int unreadOnServer() {
		// Reads the server's unread count from the message status reply.
		return NetHelper.get(GlobalConstant.MESSAGE_STATUS_URL, new JSONObject()).data.optInt("noReadNum");
	}

	private static MoreActivity more() { return Robolectric.buildActivity(MoreActivity.class).setup().get(); }

	/**
	 * Clicks the message tab and builds the screen from the intent the click recorded.
	 */
	private static ActivityController<MessageListActivity> openMessages(Activity from) {
		from.findViewById(R.id.tabMsg).performClick();
		return Robolectric.buildActivity(MessageListActivity.class, next(from)).setup();
	}

	/**
	 * getNextStartedActivity consumes the recorded intent, so each call returns the next one, or
	 * null when none is left.
	 */
	private static Intent next(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Region) list.getItemAtPosition(i)).name.equals(name)) {
				// The view passed is null; position and id are both the index.
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(name);
	}

	/**
	 * Takes the spans overlapping the text, asserts the first covers exactly that text, clicks it
	 * and returns the intent it started.
	 */
	private static Intent clickLink(Activity screen, TextView view, String text) {
		Spanned s = (Spanned) view.getText();
		int at = s.toString().indexOf(text);
		ClickSpan[] links = s.getSpans(at, at + text.length(), ClickSpan.class);
		assertEquals(text, s.subSequence(s.getSpanStart(links[0]), s.getSpanEnd(links[0])).toString());
		links[0].onClick(view);
		return next(screen);
	}
}
