/*
 * Start-up tests: the launcher opens the search home screen with its template, and the start-up
 * sync fills the category and region tables that CategoryDB and RegionDB read. The last test saves
 * credentials and reports Wi-Fi as the only network. It then checks that launching signs in on its
 * own, starts Recommend and sets the auto-login flag.
 */
package com.norrofen.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.widget.TextView;

import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.io.database.access.RegionDB;
import com.norrofen.job.ui.activity.search.RecommendActivity;
import com.norrofen.job.ui.activity.search.SearchActivity;
import com.norrofen.job.util.GlobalConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartTest extends AppTest {

	@Test
	public void launcherStartsThroughManifestAndShowsTemplate() throws Exception {
		Activity home = LaunchApp.start();
		assertTrue(home instanceof SearchActivity);
		// The home screen shows the shared template: its title, the Search tab selected and the
		// bottom bar visible.
		assertEquals("搜索职位", ((TextView) home.findViewById(R.id.label)).getText().toString());
		assertTrue(home.findViewById(R.id.tabSearch).isSelected());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomBar).getVisibility());
	}

	@Test
	public void startUpSyncFillsRegionAndCategoryTables() {
		CategoryDB categories = new CategoryDB();
		assertEquals("计算机/互联网", categories.getCategoryLevel1().get(0).name);
		// Categories are looked up by six-digit code, and level two is keyed by the three-digit
		// prefix of its parent.
		assertEquals("软件开发", categories.getCategory("101001").name);
		assertEquals(5, categories.getCategoryLevel2("101").size()); // 101000 and its four children
		RegionDB regions = new RegionDB();
		assertEquals("深圳市", regions.getRegion("440300").name);
		assertEquals("朝阳区", regions.getRegion("110105").name);
		// Province 440000 has two child regions.
		assertEquals(2, regions.getRegionsByParentID("440000").size());
	}

	@Test
	public void savedCredentialsSignInAtStartOnWifiOnlyDeviceAndOpenRecommend() throws Exception {
		Account account = signIn(false);
		AccountManager.getInstance().setLoggedAccount(null);
		// The saved credentials sit in "pref" while no account is signed in, so only start-up can
		// sign in.
		CustomApplication.getContext().getSharedPreferences("pref", 0).edit().putString("account", account.account)
				.putString("password", account.pwd).commit();
		// a Wi-Fi-only device: no mobile radio at all
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) CustomApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null mobile network info models a device with no mobile radio.
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		Activity home = LaunchApp.start();
		// Sign-in runs asynchronously after launch, so the test waits for it before checking the
		// next screen.
		assertTrue(Host.waitFor(() -> AccountManager.getInstance().isLoggedIn()));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(account.account, AccountManager.getInstance().getLoggedAccount().account);
		assertTrue(GlobalConstant.isAutoLogged); // Back on Recommend then asks twice before exit
	}
}
