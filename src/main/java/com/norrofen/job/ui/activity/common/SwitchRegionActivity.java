/*
 * Reuses the region picker, but instead of returning a result it saves the chosen region's ID and
 * name to the "pref" file that TemplateActivity.getRegion reads. It then shows a toast and closes,
 * with the More tab highlighted.
 */
package com.norrofen.job.ui.activity.common;

import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.business.model.Region;

/**
 * Sets the region that searches are made in (pref "region_id"/"region_name").
 */
public class SwitchRegionActivity extends SelectRegionActivity {

	@Override
	protected void onRegionSelected(Region region) {
		getSharedPreferences("pref", MODE_PRIVATE).edit().putString("region_id", region.regionID)
				.putString("region_name", region.name).commit();
		Toast.makeText(this, "已切换到" + region.name, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_more);
		label.setText("更多 > 切换地区");
	}

	@Override
	protected void setupBottomBar() {
		selectTab(4);
	}
}
