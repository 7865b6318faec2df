package com.norrofen.job;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.io.database.access.DB;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the tests that run the app against the stub server. Each test starts after the
 * app's start-up sync, and leaves no signed-in account or open database behind.
 */
@RunWith(StubServerRunner.class)
public abstract class AppTest {

	private static int accounts;

	/** The test users' password: a space and an ampersand, as a user may type them. */
	protected static final String PASSWORD = "my secret&1";

	@Before
	public void waitForStartUpSync() {
		Host.waitFor(() -> !new CategoryDB().getCategoryLevel1().isEmpty()
				&& !new RegionDB().getRegionsByParentID(null).isEmpty());
	}

	@After
	public void reset() {
		AccountManager.getInstance().setLoggedAccount(null);
		DB.closeDBs();
	}

	/** The activity shadow of a screen: the app's screens are ActivityGroups, whose own
	 *  shadowOf() overload doesn't fit the test shadows. */
	protected static ShadowActivity activityShadow(Activity activity) {
		return Shadows.shadowOf(activity);
	}

	/** Connects or cuts both network types, as NetHelper.chkStatus sees them. */
	protected static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) CustomApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			Shadows.shadowOf(cm.getNetworkInfo(type)).setConnectionStatus(
					connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	/** A new account name, unique in this run. */
	protected static String newName() {
		return "user" + System.nanoTime() % 100000000 + "x" + (accounts++);
	}

	/**
	 * Precondition for screens that need a user: registers and fills in an account on the server,
	 * with a resume complete enough to apply (>= 70) when complete is set, then signs in the way
	 * the app's auto-login does (NetHelper + Account.parseSimple).
	 */
	protected static Account signIn(boolean complete) throws Exception {
		String name = newName();
		String pwd = URLEncoder.encode(PASSWORD, "UTF-8"); // the app's callers encode what they send
		ok(NetHelper.get(GlobalConstant.REGISTER_URL,
				new JSONObject().put("account", name).put("password", pwd).put("rePassword", pwd).put("jobStatus", 1), true));
		ok(NetHelper.get(GlobalConstant.REGISTER_FILL_INFO_URL, new JSONObject().put("name", "张三").put("phone", "13800000000")
				.put("sex", "M").put("education", 4).put("workLength", 3).put("jobStatus", 1)
				.put("jobIntensionPosition", "101001").put("expectationSalary", 4).put("experience", "三年开发")));
		if (complete) {
			ok(NetHelper.get(GlobalConstant.UPDATE_SELF_INTRO, new JSONObject().put("introduction", "认真负责")));
			ok(NetHelper.get(GlobalConstant.UPDATE_BASE_INFO, new JSONObject().put("year", 1990).put("month", 5)
					.put("day", 6).put("degree", 4).put("workLenght", 3).put("name", "张三").put("sex", "M")
					.put("liveAreaInput", "110100").put("mobile", "13800000000").put("email", "a@b.cn")
					.put("profession", "计算机").put("residence", "110100").put("height", 175).put("qq", "12345")
					.put("homePage", "example.org")));
		}
		ok(NetHelper.get(GlobalConstant.LOGIN_URL, new JSONObject().put("account", name).put("password", pwd), true));
		RequestResult r = ok(NetHelper.get(GlobalConstant.FETCH_BASIC_INFO_URL, null, true));
		Account account = Account.parseSimple(r.data);
		account.account = name;
		account.pwd = PASSWORD;
		AccountManager.getInstance().setLoggedAccount(account);
		return account;
	}

	private static RequestResult ok(RequestResult r) {
		if (r.resultCode != 0) {
			throw new IllegalStateException("server said " + r.resultCode + " " + r.getMessage());
		}
		return r;
	}
}
