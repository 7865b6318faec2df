/*
 * Adapter that shows each category's name in a single TextView row and reuses a recycled row when
 * the list passes one in.
 */
package com.norrofen.job.ui.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrofen.job.business.model.Category;

import java.util.List;

/**
 * Shows each category's name; resource 0 means the plain one-line list row.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

	private int resource;

	public CategoryAdapter(Context context, int resource, List<Category> objects) {
		super(context, resource, objects);
		// Whatever layout is used must have a bare TextView as its root, because getView casts the
		// inflated view to one.
		this.resource = resource == 0 ? android.R.layout.simple_list_item_1 : resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		view.setText(getItem(position).name);
		return view;
	}
}
