/*
 * Builds one timer row by inflating time_off_item into itself and binding the hour, minute,
 * second, label and icon views it inherits. Its dismiss button and two snooze buttons all report
 * to one OnButtonClickListener, passing the Timer bound to the row.
 */
package com.mivavan.timer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.model.Timer;

public class TimeOffItemNotRepeatView extends TimeOffItemView {
	private Button mSnooze_5;
	private Button mSnooze_10;
	private OnButtonClickListener mListener;

	public TimeOffItemNotRepeatView(Context context) {
		this(context, null);
	}

	public TimeOffItemNotRepeatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Given a parent, inflate attaches the layout to this view and returns that parent, so ll
		// and this search the same tree.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.time_off_item, this);
		mTvHour = (TextView) findViewById(R.id.tvHour);
		mTvMin = (TextView) findViewById(R.id.tvMin);
		mTvSec = (TextView) findViewById(R.id.tvSec);
		mLabel = (TextView) ll.findViewById(R.id.tvLabel);
		mIcon = (ImageView) ll.findViewById(R.id.ivIcon);
		// The icon tint is white for the dark theme and gray otherwise, and applies only in icon
		// mode.
		if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
			mIcon.setColorFilter(
					PrefHelper.getInstance(getContext()).getTheme() == Const.THEME_DARK ? Color.WHITE
							: Color.GRAY, PorterDuff.Mode.SRC_IN);
		}
		mDismiss = (Button) ll.findViewById(R.id.btDismiss);
		// Each click reads mListener and mInfo at click time. A listener set after construction
		// therefore still gets clicks with the current Timer, and nothing is called while it is
		// null.
		mDismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDismissClick(mInfo);
				}
			}
		});
		mSnooze_5 = (Button) ll.findViewById(R.id.btSnooze5);
		mSnooze_5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSnooze5Click(mInfo);
				}
			}
		});
		mSnooze_10 = (Button) ll.findViewById(R.id.btSnooze10);
		mSnooze_10.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSnooze10Click(mInfo);
				}
			}
		});
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Callbacks for the row's three buttons, each passed the Timer bound to the row.
	 */
	public interface OnButtonClickListener {

		void onSnooze10Click(Timer info);

		void onSnooze5Click(Timer info);

		void onDismissClick(Timer info);
	}
}
