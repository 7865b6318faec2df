package com.norrofen.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norrofen.job.ui.activity.search.SearchActivity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherStartsThroughManifestAndShowsTemplate() throws Exception {
		Activity home = LaunchApp.start();
		assertTrue(home instanceof SearchActivity);
		assertEquals("搜索职位", ((TextView) home.findViewById(R.id.label)).getText().toString());
		assertTrue(home.findViewById(R.id.tabSearch).isSelected());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottomBar).getVisibility());
	}
}
