/*
 * Holds the filters for a job search and renders them as a readable summary. getString joins the
 * keyword, the category name looked up from the local category table, and the experience and
 * degree labels from string-array resources with '+'. getHtml wraps that summary in quotes for
 * display.
 */
package com.norrofen.job.business.model;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;
import com.norrofen.job.io.database.access.CategoryDB;
import com.norrofen.job.util.Util;

public class SearchCondition {

	public String keyword = "";
	public String categoryID;
	public int experience;
	public int degree;
	public int page = 1;

	public Spanned getHtml() {
		String str = this.getString();
		return Html.fromHtml("<font color='black'>\"</font><font color='red'>"
				+ str + "</font><font color='black'>\"</font>");
	}

	public String getString() {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(keyword)) {
			sb.append("+");
			sb.append(keyword);
		}

		if (!TextUtils.isEmpty(categoryID)) {
			CategoryDB db = new CategoryDB();
			Category category = db.getCategory(categoryID);
			if (category != null) {
				sb.append("+");
				sb.append(category.name);
			}

		}

		// A value of 1 or less adds no label, so only values above 1 count as a chosen filter.
		if (experience > 1) {
			String[] arr = CustomApplication.getContext().getResources()
					.getStringArray(R.array.arr_working_experience);

			for (String d : arr) {
				// Each array entry is "code|label": the code is compared and the label appended,
				// for example entry "3|label" matches experience 3. An unparsable code becomes 0
				// and never matches.
				String[] r = d.split("\\|");
				if (Util.Integer.tryParse(r[0], 0) == experience) {
					sb.append("+");
					sb.append(r[1]);
				}
			}
		}

		if (degree > 1) {
			String[] arr = CustomApplication.getContext().getResources()
					.getStringArray(R.array.arr_degree);
			for (String d : arr) {
				String[] r = d.split("\\|");
				if (Util.Integer.tryParse(r[0], 0) == degree) {
					sb.append("+");
					sb.append(r[1]);
				}
			}
		}

		// Every part is added with a leading '+', so the first one is dropped: "+java+Sales"
		// becomes "java+Sales". With no filters the result is empty.
		String str = sb.toString();
		if (str.length() > 0) {
			str = str.substring(1);
		}

		return str;
	}
}
