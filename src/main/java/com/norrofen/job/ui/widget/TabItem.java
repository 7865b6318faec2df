/*
 * Tab button made of an icon, a label and a count badge inflated from one layout. The attribute
 * constructor reads the label and icon from the TabItem styled attributes. Touches on the tab are
 * mirrored to the icon and label so they show pressed states, and a click on the icon itself
 * becomes a click on the tab.
 */
package com.norrofen.job.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrofen.job.CustomApplication;
import com.norrofen.job.R;

public class TabItem extends LinearLayout {
	View icon;

	TextView label;

	TextView num;

	LayoutInflater inflater = (LayoutInflater) CustomApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	/**
	 * Built without attributes, the tab gets no label, no icon and no centred gravity.
	 */
	public TabItem(Context context) {
		super(context);
		setupInitViews();
	}

	public TabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setupInitViews();

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TabItem);
		String label = arr.getString(R.styleable.TabItem_label);
		Drawable icon = arr.getDrawable(R.styleable.TabItem_icon);
		arr.recycle();

		this.icon.setBackgroundDrawable(icon);
		this.label.setText(label);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The same touch event goes to the icon and the label before the tab handles it itself. The
		// icon gets the lift as a cancel, so it shows the press but does not click the tab again.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		icon.onTouchEvent(event);
		event.setAction(action);
		label.onTouchEvent(event);
		
		return super.onTouchEvent(event);
	}

	private void setupInitViews() {
		View v = inflater.inflate(R.layout.view_tabitem, null);
		addView(v);

		icon = v.findViewById(R.id.icon);
		label = (TextView) v.findViewById(R.id.label);
		num = (TextView) v.findViewById(R.id.num);
		icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Forwards the icon's own click so tapping the icon acts like tapping the tab.
				performClick();
			}
		});
	}

	public void setNum(int num) {
		// The badge is hidden for zero or negative counts, but its text is set either way, e.g. 3
		// shows "3" while 0 hides a view holding "0".
		if (num > 0) {
			this.num.setVisibility(View.VISIBLE);
		} else {
			this.num.setVisibility(View.GONE);
		}
		this.num.setText(num + "");
	}
}
