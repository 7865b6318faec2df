package com.norrofen.job;

import android.app.Activity;
import android.content.Intent;

import com.norrofen.job.io.database.access.CategoryDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under the host: launches the manifest's launcher screen (after
 * CustomApplication), lets the start-up sync finish, starts it again as a second launch would,
 * and prints what the screen shows.
 */
@RunWith(StubServerRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Host.waitFor(() -> !new CategoryDB().getCategoryLevel1().isEmpty());
		Activity home = start();
		System.out.println("---- " + home.getClass().getSimpleName() + " ----\n"
				+ Host.texts(home.getWindow().getDecorView()));
	}

	@SuppressWarnings("unchecked")
	static Activity start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}
}
