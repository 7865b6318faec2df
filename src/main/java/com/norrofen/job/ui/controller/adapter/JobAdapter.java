/*
 * Backs a list of jobs, each row showing the job name, company name and a time, with an optional
 * search keyword highlighted in red. Callers seed it with a list, add further pages through
 * append, and set the keyword before the list is redrawn. getView reuses recycled rows and
 * bindView fills them from the item at that position.
 */
package com.norrofen.job.ui.controller.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;
import com.norrofen.job.business.model.Job;

import java.util.List;

public class JobAdapter extends ArrayAdapter<Job> {
	private LayoutInflater inflater = (LayoutInflater) CustomApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private String keyword;
	/**
	 * When true, rows show the job's apply time instead of its publish time.
	 */
	private boolean isRequest = false;

	public JobAdapter(Context context, List<Job> jobList) {
		super(context, 0, jobList);
	}

	public JobAdapter(Context context, List<Job> jobList, boolean isRequest) {
		super(context, 0, jobList);
		this.isRequest = isRequest;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * A null list is ignored; items are added one at a time through add.
	 */
	public void append(List<Job> jobList) {
		if (jobList != null) {
			for (Job j : jobList) {
				add(j);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.listitem_job, null);
		} else {
			view = convertView;
		}
		bindView(view, position);
		return view;
	}

	private void bindView(View view, int position) {
		Job job = getItem(position);
		TextView jobName = (TextView) view.findViewById(R.id.jobName);
		TextView companyName = (TextView) view.findViewById(R.id.companyName);
		TextView publishTime = (TextView) view.findViewById(R.id.publishTime);

		String jobNameStr = job.name;
		// Every occurrence of the keyword is wrapped in a red font tag and the result is parsed as
		// HTML, e.g. name "Java Developer" with keyword "Java" becomes "<font
		// color="red">Java</font> Developer".
		if (!TextUtils.isEmpty(keyword)) {
			jobNameStr = "<font color=\"red\">" + keyword + "</font>";
			jobNameStr = job.name.replace(keyword, jobNameStr);
		}
		jobName.setText(Html.fromHtml(jobNameStr));

		String companyNameStr = job.companyName;
		if (!TextUtils.isEmpty(keyword)) {
			companyNameStr = "<font color=\"red\">" + keyword + "</font>";
			companyNameStr = job.companyName.replace(keyword, companyNameStr);
		}
		companyName.setText(Html.fromHtml(companyNameStr));

		if (isRequest) {
			publishTime.setText(job.applyTime);
		} else {
			publishTime.setText(job.publishTime);
		}
	}
}
