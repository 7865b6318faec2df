/*
 * Drop-down adapter over "key|label" strings: getItem returns the label and getItemId the key,
 * e.g. "3|Beijing" shows "Beijing" with id 3, and a key that tryParse rejects gives id 0.
 */
package com.norrofen.job.ui.controller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.norrofen.job.util.Util;

public class KeyValueArrayAdapter extends ArrayAdapter<String> {

	public KeyValueArrayAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		setDropDownViewResource(android.R.layout.simple_list_item_1);
	}

	@Override
	public long getItemId(int position) {
		return Util.Integer.tryParse((super.getItem(position).split("\\|")[0]), 0);
	}

	@Override
	public String getItem(int position) {
		return super.getItem(position).split("\\|")[1];
	}

}
