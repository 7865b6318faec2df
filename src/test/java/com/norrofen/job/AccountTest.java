/*
 * Robolectric tests of sign-in, registration, profile fill-in and sign-out that drive the real
 * screens, whose requests go through NetHelper. Each test builds an activity, types into its
 * fields, clicks, and waits for the expected toast or for the screen to finish. Results between
 * screens are passed by hand: the started intent is read from one screen's shadow, and the other
 * screen's result is fed back with receiveResult, because Robolectric does not run a back stack.
 * Signing in, fresh user names and PASSWORD come from AppTest.
 */
package com.norrofen.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.ui.activity.account.FillUserInfoActivity;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.ui.activity.account.LogoutActivity;
import com.norrofen.job.ui.activity.account.RegisterActivity;
import com.norrofen.job.ui.activity.etc.MoreActivity;
import com.norrofen.job.ui.activity.mine.ResumePreviewActivity;
import com.norrofen.job.ui.activity.search.RecommendActivity;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppTest {


	/**
	 * This is the same "pref" file the app reads and writes, so tests can check what a login
	 * stored.
	 */
	private static SharedPreferences prefs() {
		return CustomApplication.getContext().getSharedPreferences("pref", 0);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so any login check made in
		// onPostCreate has already fired when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks view id and waits for the toast. */
	private static void clickForToast(Activity a, int id, String toast) {
		clickForToast(a.findViewById(id), toast);
	}

	private static void clickForToast(View v, String toast) {
		v.performClick();
		// The toast appears after a background request finishes, so it is polled for rather than
		// checked once; the expected text also serves as the assertion message.
		assertTrue(toast, Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** FillUserInfoActivity's 保存 button (it has no id). */
	private static void save(Activity fill, String toast) {
		ArrayList<View> found = new ArrayList<>();
		// The button is found by its visible text and the first match is clicked, so another view
		// with the same label would be clicked instead.
		fill.getWindow().getDecorView().findViewsWithText(found, "保存", View.FIND_VIEWS_WITH_TEXT);
		clickForToast(found.get(0), toast);
	}

	private static LoginActivity login(Intent intent, String name, String pwd) {
		LoginActivity login = open(LoginActivity.class, intent);
		type(login, R.id.username, name);
		type(login, R.id.password, pwd);
		return login;
	}

	private static Intent startedFor(Activity a, Class<?> cls) {
		// getNextStartedActivity consumes the queued start, so each call sees the next activity
		// started after the previous check.
		Intent next = activityShadow(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** A signed-out user with an account on the server: its name (password PASSWORD). */
	private static String signedOutUser() throws Exception {
		Account a = signIn(false);
		// Only the in-memory session is cleared; the account itself stays, so later logins with
		// PASSWORD succeed.
		AccountManager.getInstance().setLoggedAccount(null);
		return a.account;
	}

	@Test
	public void loginChecksFieldsAndShowsServerError() throws Exception {
		String name = signedOutUser();
		LoginActivity login = open(LoginActivity.class, new Intent());
		// The empty name is reported before the password, so each click reveals one rule at a
		// time.
		clickForToast(login, R.id.login, "用户名不能为空");
		type(login, R.id.username, name);
		clickForToast(login, R.id.login, "密码不能为空");
		assertNull(ShadowDialog.getLatestDialog()); // no request was sent
		type(login, R.id.password, "wrong1");
		clickForToast(login, R.id.login, "登录失败,用户名或密码错误");
		assertFalse(AccountManager.getInstance().isLoggedIn());
	}

	@Test
	public void loginFromMoreSignsInAndReturnsLogged() throws Exception {
		String name = signedOutUser();
		MoreActivity more = open(MoreActivity.class, new Intent());
		more.findViewById(R.id.login).performClick();
		IntentForResult req = activityShadow(more).getNextStartedActivityForResult();
		LoginActivity login = login(req.intent, name, PASSWORD);
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(false);
		login.findViewById(R.id.login).performClick();
		// Login finishes only after its background sign-in completes, so this wait covers the
		// request.
		assertTrue(Host.waitFor(login::isFinishing));

		Account account = AccountManager.getInstance().getLoggedAccount();
		assertEquals(name, account.account);
		assertEquals("张三", account.name);
		assertEquals("软件开发", account.intenPositionName);
		assertEquals(name, prefs().getString("account", null));
		assertNull(prefs().getString("password", null));
		assertEquals(Activity.RESULT_OK, activityShadow(login).getResultCode());
		assertTrue(activityShadow(login).getResultIntent().getBooleanExtra("logged", false));

		// Hands the login result back to More by hand, which More answers by starting the
		// recommend screen.
		activityShadow(more).receiveResult(req.intent, activityShadow(login).getResultCode(), activityShadow(login).getResultIntent());
		startedFor(more, RecommendActivity.class);
	}

	@Test
	public void autoLoginKeepsPasswordAndAutoModeSignsInByItself() throws Exception {
		String name = signedOutUser();
		LoginActivity login = login(new Intent(), name, PASSWORD);
		assertTrue(((CheckBox) login.findViewById(R.id.autoLogin)).isChecked());
		login.findViewById(R.id.login).performClick();
		assertTrue(Host.waitFor(login::isFinishing));
		assertEquals(PASSWORD, prefs().getString("password", null));

		AccountManager.getInstance().setLoggedAccount(null);
		ShadowDialog.reset();
		// With the auto extra, the screen covers its form, disables input, and signs in by itself
		// from what the earlier login stored.
		LoginActivity auto = open(LoginActivity.class, new Intent().putExtra("auto", true));
		assertEquals(View.VISIBLE, auto.findViewById(R.id.cover).getVisibility());
		assertFalse(auto.findViewById(R.id.username).isEnabled());
		assertTrue(Host.waitFor(auto::isFinishing));
		assertEquals(name, AccountManager.getInstance().getLoggedAccount().account);
		assertNull(ShadowDialog.getLatestDialog()); // no progress dialogs in auto mode
	}

	@Test
	public void screenNeedingUserOpensLoginThenContinuesOrCloses() throws Exception {
		String name = signedOutUser();
		ResumePreviewActivity preview = open(ResumePreviewActivity.class, new Intent());
		// Opening the screen while signed out starts login for a result at once, from
		// onPostCreate.
		IntentForResult req = activityShadow(preview).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), req.intent.getComponent().getClassName());
		LoginActivity login = login(req.intent, name, PASSWORD);
		login.findViewById(R.id.login).performClick();
		assertTrue(Host.waitFor(login::isFinishing));
		activityShadow(preview).receiveResult(req.intent, activityShadow(login).getResultCode(), activityShadow(login).getResultIntent());
		assertEquals("张三", ((TextView) preview.findViewById(R.id.name)).getText().toString());
		assertEquals("软件开发", ((TextView) preview.findViewById(R.id.expectJob)).getText().toString());
		assertFalse(preview.isFinishing());

		AccountManager.getInstance().setLoggedAccount(null);
		ResumePreviewActivity other = open(ResumePreviewActivity.class, new Intent());
		req = activityShadow(other).getNextStartedActivityForResult();
		// A cancelled login leaves nobody signed in, and the screen closes instead of showing
		// empty data.
		activityShadow(other).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertTrue(other.isFinishing());
	}

	@Test
	public void registerChecksEachFieldAndTakenName() throws Exception {
		String taken = signedOutUser();
		RegisterActivity reg = open(RegisterActivity.class, new Intent());
		// Each correction uncovers the next rule in order: name present, at least 6 characters,
		// password present, at least 6 characters, confirmation equal, agreement ticked. Only then
		// is the server asked, and it rejects the existing name.
		clickForToast(reg, R.id.register, "用户名不能为空");
		type(reg, R.id.username, "abc");
		clickForToast(reg, R.id.register, "用户名不能少于6位");
		type(reg, R.id.username, taken);
		clickForToast(reg, R.id.register, "密码不能为空");
		type(reg, R.id.password1, "12345");
		clickForToast(reg, R.id.register, "密码不能少于6位");
		type(reg, R.id.password1, "secret1");
		type(reg, R.id.password2, "secret2");
		clickForToast(reg, R.id.register, "确认密码不匹配");
		type(reg, R.id.password2, "secret1");
		clickForToast(reg, R.id.register, "请阅读并同意用户协议");
		assertNull(ShadowDialog.getLatestDialog());
		((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
		clickForToast(reg, R.id.register, "注册失败,该用户名已被注册");
	}

	/** Registers a new user through RegisterActivity; returns the fill-in screen it opens. */
	private static FillUserInfoActivity register(String name) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.register).performClick();
		RegisterActivity reg = open(RegisterActivity.class, startedFor(login, RegisterActivity.class));
		type(reg, R.id.username, name);
		type(reg, R.id.password1, PASSWORD);
		type(reg, R.id.password2, PASSWORD);
		((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
		clickForToast(reg, R.id.register, "注册成功，请填写基本资料");
		// Successful registration leaves the new user signed in and chains to the fill-in screen.
		assertTrue(reg.isFinishing());
		assertEquals(name, AccountManager.getInstance().getLoggedAccount().account);
		return open(FillUserInfoActivity.class, startedFor(reg, FillUserInfoActivity.class));
	}

	@Test
	public void registerThenFillInStoresSignsInAndOpensRecommend() throws Exception {
		FillUserInfoActivity fill = register(newName());
		// Save checks the name, then the phone, then the work experience, before anything is sent.
		save(fill, "姓名不能为空");
		type(fill, R.id.name, "李四");
		save(fill, "手机号码不能为空");
		type(fill, R.id.phone, "13900000000");
		save(fill, "请填写工作经历");
		type(fill, R.id.exp, "两年 测试");

		// category picker: level 1 -> level 2, whose result fills the button
		fill.findViewById(R.id.selectCategory).performClick();
		IntentForResult req = activityShadow(fill).getNextStartedActivityForResult();
		SelectCategoryActivity level1 = open(SelectCategoryActivity.class, req.intent);
		ListView list = level1.findViewById(R.id.list);
		// Picks the first entry of the first level, which starts a second picker for its children;
		// there the entry at position 1 is chosen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		SelectCategoryActivity level2 = open(SelectCategoryActivity.class, startedFor(level1, SelectCategoryActivity.class));
		list = level2.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// FORWARD_RESULT hands level 2's result to the picker's caller under its request code
		assertTrue((level2.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// onActivityResult is protected, so reflection calls it with the fill-in screen's own
		// request code, as a forwarded result would arrive.
		ReflectionHelpers.callInstanceMethod(fill, "onActivityResult", from(int.class, req.requestCode),
				from(int.class, activityShadow(level2).getResultCode()), from(Intent.class, activityShadow(level2).getResultIntent()));
		assertEquals("软件开发", ((Button) fill.findViewById(R.id.selectCategory)).getText().toString());

		save(fill, "保存成功");
		assertTrue(fill.isFinishing());
		// The submit progress dialog must be closed once saving succeeds.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		startedFor(fill, RecommendActivity.class);
		Account account = AccountManager.getInstance().getLoggedAccount();
		assertEquals("李四", account.name);
		assertEquals("软件开发", account.intenPositionName);
		// Reads the profile back from the server; the stored work text comes back URL-encoded, so
		// it is decoded before comparing.
		assertEquals("两年 测试", URLDecoder.decode(NetHelper.get(GlobalConstant.FETCH_FULL_INFO_URL, null).data
				.getJSONObject("work").getString("info"), "UTF-8"));
	}

	@Test
	public void fillInErrorsCloseTheSubmitDialog() throws Exception {
		FillUserInfoActivity fill = register(newName());
		type(fill, R.id.name, "李四");
		type(fill, R.id.phone, "13900000000");
		type(fill, R.id.exp, "两年");
		AccountManager.getInstance().getLoggedAccount().pwd = "wrong1"; // the sign-in after submit fails
		save(fill, "填写基本信息失败,用户名或密码错误");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		NetHelper.logout(); // the submit itself fails
		save(fill, "请先登录");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Neither failure closes the screen, so the user can correct the input and save again.
		assertFalse(fill.isFinishing());
	}

	@Test
	public void logoutEndsSessionAndClosesSignedInScreen() throws Exception {
		Account account = signIn(false);
		// A stored password and auto_login flag let the test show that logout clears them.
		prefs().edit().putString("password", account.pwd).putBoolean("auto_login", true).commit();
		ActivityController<ResumePreviewActivity> preview = Robolectric.buildActivity(ResumePreviewActivity.class,
				new Intent()).setup();
		// The preview is paused and stopped rather than destroyed, so it sits in the background
		// while the sign-out happens on other screens.
		preview.pause().stop();

		MoreActivity more = open(MoreActivity.class, new Intent());
		assertEquals(View.VISIBLE, more.findViewById(R.id.logout).getVisibility());
		more.findViewById(R.id.logout).performClick();
		LogoutActivity logout = open(LogoutActivity.class, startedFor(more, LogoutActivity.class));
		assertTrue(Host.waitFor(logout::isFinishing));
		assertFalse(AccountManager.getInstance().isLoggedIn());
		assertNull(prefs().getString("password", null));
		// Checks the session on the server as well, not only the local account.
		assertEquals(2011, NetHelper.get(GlobalConstant.FETCH_BASIC_INFO_URL, null).resultCode);

		// On return, onResume sees nobody signed in and calls onLogout, and the screen is expected
		// to end up finishing.
		preview.restart().resume();
		assertTrue(preview.get().isFinishing());
	}
}
