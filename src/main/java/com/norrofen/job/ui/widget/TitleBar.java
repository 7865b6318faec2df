/*
 * Title bar with a left button, a right button, a title text and a centre holder, inflated from
 * one layout in the constructor. Both buttons share one click listener that dispatches by view id
 * to the registered OnTitleBarClickListener. The setters change each part's visibility, text,
 * background or enabled state after construction.
 */
package com.norrofen.job.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrofen.job.R;

public class TitleBar extends LinearLayout {
	public interface OnTitleBarClickListener {
		void onLeftButtonClicked();

		void onRightButtonClicked();
	}

	/**
	 * May be null or replaced at any time; it is read when a click happens, so a listener set
	 * after construction still receives clicks.
	 */
	private OnTitleBarClickListener onTitleBarClickListener;

	public void setOnTitleBarClickListener(OnTitleBarClickListener onTitleBarClickListener) {
		this.onTitleBarClickListener = onTitleBarClickListener;
	}

	public void setLeftButtonVisible(boolean visible) {
		leftButton.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Clears whatever the centre holder held before adding the view at full width, so only the
	 * latest custom view is shown.
	 */
	public void setCustomView(View v) {
		centerView.removeAllViews();
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		centerView.addView(v, pl);
	}

	public void setRightButtonVisible(boolean visible) {
		rightButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setLeftButtonBg(int resID) {
		leftButton.setBackgroundResource(resID);
	}

	public void setLeftButtonText(String text) {
		leftButton.setText(text);
	}

	public void setRightButtonBg(int resID) {
		rightButton.setBackgroundResource(resID);
	}

	public void setRightButtonText(String text) {
		rightButton.setText(text);
	}

	public void setRightButtonEnabled(boolean enabled) {
		rightButton.setEnabled(enabled);
	}

	public void setText(String text) {
		title.setText(text);
	}

	public void setText(int resID) {
		String text = getContext().getResources().getString(resID);
		title.setText(text);
	}

	public void setTextSize(int size) {
		title.setTextSize(size);
	}

	/**
	 * Initialised as a field, so it exists before the constructor body attaches it to the buttons.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftButton:
				// Clicks are dropped while no listener is registered.
				if (onTitleBarClickListener != null) {
					onTitleBarClickListener.onLeftButtonClicked();
				}
				break;
			case R.id.rightButton:
				if (onTitleBarClickListener != null) {
					onTitleBarClickListener.onRightButtonClicked();
				}
				break;
			}
		}
	};

	private TextView title;

	private Button leftButton;

	private Button rightButton;

	private LinearLayout centerView;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.view_titlebar, null);
		addView(content);

		// The content is added before these lookups, which search this view's children; looking up
		// first would return null.
		leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(onClickListener);

		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(onClickListener);

		title = (TextView) findViewById(R.id.title);

		centerView = (LinearLayout) findViewById(R.id.centerHolder);
	}
}
