/*
 * Two-step category picker. The first screen lists level-one categories, and picking one opens a
 * second instance that lists its level-two children; the pick made there is returned to the
 * caller. bindList chooses the level from the parent_id extra.
 */
package com.norrofen.job.ui.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrofen.job.R;
import com.norrofen.job.business.model.Category;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.controller.adapter.CategoryAdapter;

import java.util.List;

public class SelectCategoryActivity extends TemplateActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code passed when starting this picker and matched in
	 * SearchBaseActivity.onActivityResult.
	 */
	public static final int REQUEST_SELECT_CATEGORY = 0x00010010;

	ListView list;
	boolean isLevel1 = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupInitViews();
	}

	private void setupInitViews() {
		this.setContentView(R.layout.activity_select_category);

		list = (ListView) this.findViewById(R.id.list);

		list.setOnItemClickListener(this);

		bindList();
	}

	private void bindList() {
		String parent_id = getIntent().getStringExtra("parent_id");

		CategoryDB db = new CategoryDB();
		List<Category> result;
		// Only a six-character parent id selects level two, queried by its first three characters,
		// so ABCDEF queries ABC; any other value shows level one.
		if (!TextUtils.isEmpty(parent_id) && parent_id.length() == 6) {
			String id = parent_id.substring(0, 3);
			result = db.getCategoryLevel2(id);
			isLevel1 = false;
		} else {
			result = db.getCategoryLevel1();
			isLevel1 = true;
		}

		CategoryAdapter adapter = new CategoryAdapter(this, android.R.layout.simple_list_item_1, result);
		list.setAdapter(adapter);
	}

	protected void setupLabel() {
		label.setText("选取类别");
	}

	@Override
	protected void setupBottomBar() {
		selectTab(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
		CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();

		if (isLevel1) {
			Intent intent = new Intent();
			// FORWARD_RESULT passes the caller's pending result on to the new instance, so the
			// level-two pick reaches the original requester even though this instance finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.setClass(this, SelectCategoryActivity.class);

			String parentID = adapter.getItem(pos).categoryID;
			intent.putExtra("parent_id", parentID);
			startActivity(intent);
		} else {
			Intent data = new Intent();
			data.putExtra("category_id", adapter.getItem(pos).categoryID);
			setResult(RESULT_OK, data);
		}

		// Both branches close this screen; on level one the second instance takes its place.
		finish();
	}
}
