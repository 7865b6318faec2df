/*
 * Lists messages whose text holds placeholders that become clickable links to a company or a job.
 * bindView replaces each placeholder name found in the text with its display text, then makes each
 * replaced text clickable in the title. A click is sent by the placeholder's type to
 * ActionHelper.startJobFrame. The read flag picks the colours and the read label.
 */
package com.norrofen.job.ui.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;
import com.norrofen.job.business.model.MessageItem;
import com.norrofen.job.business.model.MessageItem.ReplaceItem;
import com.norrofen.job.ui.widget.ClickSpan;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends ArrayAdapter<MessageItem> {
	LayoutInflater inflater = (LayoutInflater) CustomApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public MessageListAdapter(Context context, List<MessageItem> items) {
		super(context, 0, items);
	}

	public void append(List<MessageItem> items) {
		if (items != null) {
			for (MessageItem j : items) {
				add(j);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// Uses the message's own id, so item ids follow the message rather than its position.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.listitem_msg, null);
		} else {
			view = convertView;
		}
		bindView(position, view);
		return view;
	}

	private void bindView(int position, View view) {
		MessageItem item = getItem(position);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView read = (TextView) view.findViewById(R.id.read);

		time.setText(item.showTime);

		String content = item.getContent();
		final ArrayList<ReplaceItem> valid = new ArrayList<MessageItem.ReplaceItem>();
		// Only placeholders found in the text are kept, so links go only on text actually
		// substituted; e.g. name "{c}" with content "Shop A" turns "Apply at {c}" into "Apply at
		// Shop A".
		for (final ReplaceItem replace : item.replaces) {
			if (content.contains(replace.getName())) {
				valid.add(replace);
				content = content.replace(replace.getName(), replace.content);
			}
		}
		title.setText(content);
		title.setTag(item);

		for (final ReplaceItem replace : valid) {
			Util.View.clickify(title, replace.content, new ClickSpan.OnClickListener() {
				@Override
				public void onClick() {
					// An exception from opening the target is printed and not rethrown out of the
					// click handler.
					try {
						distributeAction(replace);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		read.setText(item.isRead ? "已读" : "未读");

		if (item.isRead) {
			title.setTextColor(Color.GRAY);
			read.setTextColor(Color.GRAY);
		} else {
			title.setTextColor(Color.BLACK);
			read.setTextColor(Color.RED);
		}
	}

	private void distributeAction(ReplaceItem item) {
		switch (item.getType()) {
		// Company links pass the id as the second argument and job links as the first, with the
		// others 0; any other type does nothing.
		case COMPANY:
			viewCompany(item.id);
			break;
		case JOB:
			viewJob(item.id);
			break;
		default:
			break;
		}
	}

	private void viewCompany(long companyID) {
		ActionHelper.startJobFrame(getContext(), 0, companyID, 0);
	}

	private void viewJob(long jobID) {
		ActionHelper.startJobFrame(getContext(), jobID, 0, 0);
	}

}
