/*
 * Builds one row of the list of finished timers: it inflates a layout with hour, minute and second
 * fields, a label, an icon and Dismiss and Stop buttons into the row that TimeOffItemView
 * supplies. A tap on either button is reported to a listener together with the Timer the row is
 * bound to. Swiping, time display and binding all come from the base class.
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

public class TimeOffItemRepeatView extends TimeOffItemView {

	/**
	 * Receives the Dismiss and Stop taps; it is null until setOnButtonClickListener is called, and
	 * taps made while it is null are dropped.
	 */
	private OnRepeatButtonClickListener mListener;

	public TimeOffItemRepeatView(Context context) {
		this(context, null);
	}

	private Button mDismiss;
	private Button mStop;

	public TimeOffItemRepeatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The super constructor has already read the touch slop, fling limits and animation time;
		// init then fills the protected fields that setTimer and setTime write to.
		init();
	}

	private void init() {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.time_off_item_repeat, this);
		// The layout was attached to this view by inflate, so findViewById on this finds its
		// children.
		mTvHour = (TextView) findViewById(R.id.tvHour);
		mTvMin = (TextView) findViewById(R.id.tvMin);
		mTvSec = (TextView) findViewById(R.id.tvSec);
		mLabel = (TextView) ll.findViewById(R.id.tvLabel);
		mIcon = (ImageView) ll.findViewById(R.id.ivIcon);
		// Icon mode tints the icon white on the dark theme and gray otherwise. SRC_IN keeps only the
		// icon's shape.
		if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
			mIcon.setColorFilter(
					PrefHelper.getInstance(getContext()).getTheme() == Const.THEME_DARK ? Color.WHITE : Color.GRAY,
					PorterDuff.Mode.SRC_IN);
		}
		mDismiss = (Button) ll.findViewById(R.id.btDismiss);
		mDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// mInfo is read at tap time, so a row rebound by setTimer reports its new
					// timer, and a row never bound reports null.
					mListener.onDismissClick(mInfo);
				}
			}
		});

		mStop = (Button) ll.findViewById(R.id.btStop);
		mStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onStopClick(mInfo);
				}
			}
		});
	}

	public void setOnButtonClickListener(OnRepeatButtonClickListener listener) {
		mListener = listener;
	}

	public static interface OnRepeatButtonClickListener {
		public void onDismissClick(Timer timer);
		public void onStopClick(Timer timer);
	}

}
