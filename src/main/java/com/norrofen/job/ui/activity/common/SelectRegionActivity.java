/*
 * Two-step picker over RegionDB: the list starts with regions that have no parent, and tapping one
 * refills the same adapter with its children. A region is chosen when it has no children, or when
 * the list already shows children. Subclasses change what choosing does by overriding
 * onRegionSelected.
 */
package com.norrofen.job.ui.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrofen.job.R;
import com.norrofen.job.business.model.Region;
import com.norrofen.job.io.database.access.RegionDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the provinces, then the cities of the one tapped; the city chosen is returned as
 * "region_id".
 */
public class SelectRegionActivity extends TemplateActivity implements AdapterView.OnItemClickListener {

	private ArrayAdapter<Region> adapter;
	/**
	 * Stays true until the list has switched to child regions and never turns back, so a tap on
	 * the second level always selects.
	 */
	private boolean isProvince = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_region);
		ListView list = (ListView) findViewById(R.id.regionList);
		adapter = new ArrayAdapter<Region>(this, android.R.layout.simple_list_item_1, new ArrayList<Region>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// A null parent ID asks RegionDB for the top-level list shown first.
		showRegions(new RegionDB().getRegionsByParentID(null));
	}

	private void showRegions(List<Region> regions) {
		adapter.clear();
		for (Region region : regions) {
			adapter.add(region);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Region region = adapter.getItem(position);
		if (isProvince) {
			List<Region> cities = new RegionDB().getRegionsByParentID(region.regionID);
			// A top-level region with no children is itself the choice: an empty list falls
			// through to onRegionSelected instead of showing a blank list.
			if (!cities.isEmpty()) {
				isProvince = false;
				showRegions(cities);
				return;
			}
		}
		onRegionSelected(region);
	}

	protected void onRegionSelected(Region region) {
		Intent data = new Intent();
		data.putExtra("region_id", region.regionID);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void setupTitleBar() {
		super.setupTitleBar();
		titleBar.setRightButtonVisible(false);
	}

	@Override
	protected void setupLabel() {
		labelIcon.setImageResource(R.drawable.icon_search);
		label.setText("选择地区");
	}
}
