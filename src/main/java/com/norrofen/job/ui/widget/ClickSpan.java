package com.norrofen.job.ui.widget;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link part of a text that calls its listener when tapped.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener listener;

	public ClickSpan(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		listener.onClick();
	}
}
