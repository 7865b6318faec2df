/*
 * Application object that publishes itself as a static context and, at launch, copies the display
 * metrics into a shared holder, opens the database and starts the region and category syncs. Every
 * screen registers here and unregisters itself, so finishAll can close them together.
 */
package com.norrofen.job;

import android.app.Activity;
import android.app.Application;

import com.norrofen.job.business.SyncManager;
import com.norrofen.job.io.database.access.DB;
import com.norrofen.job.util.GlobalConstant;

import java.util.ArrayList;
import java.util.List;

public class CustomApplication extends Application {

	private static CustomApplication instance;

	private List<Activity> activities = new ArrayList<Activity>();

	public static CustomApplication getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		GlobalConstant.dm.setTo(getResources().getDisplayMetrics());

		// 打开数据库，同步地区和职位类别
		DB.getInstance();
		SyncManager.getInstance().syncRegion();
		SyncManager.getInstance().syncCategories();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭所有打开的界面
	 */
	public void finishAll() {
		// A copy is iterated so that removeActivity calls made while finishing cannot disturb the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
