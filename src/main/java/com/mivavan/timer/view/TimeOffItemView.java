/*
 * Provides a list row that shows one Timer's elapsed or overdue time and can be swiped sideways to
 * dismiss it. Taps pass to child buttons until horizontal motion exceeds the touch slop. From
 * there onInterceptTouchEvent takes the gesture and replays it as a down into onTouchEvent.
 * onTouchEvent moves and fades the row, then on release slides it off or back. After a slide-off,
 * performDismiss collapses the height, calls DismissCallbacks.onDismiss and restores the row.
 * setDismissCallbacks must be called before the first touch, and setTimer before refresh.
 */
package com.mivavan.timer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Shared;

public abstract class TimeOffItemView extends LinearLayout implements
		Shared.RefreshExpiredTimer {

	private DismissCallbacks mCallbacks;
	/**
	 * Any value below 2 means not yet measured, and onTouchEvent then reads getWidth().
	 */
	private int mViewWidth = 1;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	float downX, downY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	private float mTranslationX;
	/**
	 * True once intercept has taken the gesture from the children; reset on each down.
	 */
	boolean moving = false;
	private long mAnimationTime;
	private float mDownX;
	/**
	 * System touch slop in pixels. It is used both to take the gesture from children and to start
	 * the swipe.
	 */
	private int slopLong;

	protected TextView mTvHour;
	protected TextView mTvMin;
	protected TextView mTvSec;
	protected Timer mInfo;
	protected Button mDismiss;
	protected ImageView mIcon;
	protected TextView mLabel;

	public TimeOffItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		slopLong = vc.getScaledTouchSlop();
		// The system minimum is multiplied by 16, so only a fast fling dismisses a row dragged
		// less than half its width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = getContext().getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	public TimeOffItemView(Context context) {
		this(context, null);
	}

	public TimeOffItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// The down is never intercepted, so child buttons still receive their clicks. Its place is
		// kept, and a later move is measured from it.
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			moving = false;
			return false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float nx = ev.getX();
			float dx = Math.abs(nx - downX);
			// Only horizontal distance is checked, so vertical motion is left to the children and
			// the parent.
			if (dx >= slopLong) {
				moving = true;
				// A button took the down, so the row's own swipe starts from here.
				MotionEvent down = MotionEvent.obtain(ev);
				down.setAction(MotionEvent.ACTION_DOWN);
				// The copy carries the current position, so mDownX is set where the slop was
				// crossed, and a velocity tracker is created if canDismiss allows.
				onTouchEvent(down);
				down.recycle();
				return true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (moving) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// offset because the view is translated during swipe
		motionEvent.offsetLocation(mTranslationX, 0);

		// The width is read lazily here because it is 0 before layout.
		if (mViewWidth < 2) {
			mViewWidth = getWidth();
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = motionEvent.getRawX();
			// If canDismiss refuses, no tracker is made, and move, up and cancel then do nothing
			// for this gesture.
			if (mCallbacks.canDismiss(mInfo)) {
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(motionEvent);
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker != null) {
				float deltaX = motionEvent.getRawX() - mDownX;
				mVelocityTracker.addMovement(motionEvent);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// Distance wins first. On a 600 px row a 320 px drag dismisses at any speed, while
				// a 250 px drag dismisses only with a fling.
				if (Math.abs(deltaX) > mViewWidth / 2) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (mMinFlingVelocity <= absVelocityX
						&& absVelocityX <= mMaxFlingVelocity
						&& absVelocityY < absVelocityX) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (deltaX < 0);
					dismissRight = mVelocityTracker.getXVelocity() > 0;
				}
				// The row slides a full width off to the chosen side while fading; performDismiss
				// runs only when that animation ends.
				if (dismiss) {
					// dismiss
					animate()
							.translationX(dismissRight ? mViewWidth : -mViewWidth)
							.alpha(0).setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									performDismiss();
								}
							});
				} else if (mSwiping) {
					// cancel
					animate()
							.translationX(0).alpha(1)
							.setDuration(mAnimationTime).setListener(null);
				}
				// Swipe state is cleared at once while any animation keeps running, so the next
				// gesture starts fresh.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mTranslationX = 0;
				mDownX = 0;
				mSwiping = false;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null) {
				break;
			}

			mVelocityTracker.addMovement(motionEvent);
			float deltaX = motionEvent.getRawX() - mDownX;
			// Once past the slop the gesture stays a swipe, and the parent is told not to
			// intercept so it cannot take the gesture away.
			if (Math.abs(deltaX) > slopLong) {
				mSwiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mSwiping) {
				mTranslationX = deltaX;
				setTranslationX(deltaX);
				// Alpha falls 1.5 times faster than the drag fraction. On a 600 px row a 200 px
				// drag gives 0.5, and 400 px or more gives 0.
				setAlpha(Math.max(
						0f,
						Math.min(1f, 1f - 1.5f * Math.abs(deltaX)
								/ mViewWidth)));
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (mVelocityTracker == null) {
				break;
			}

			// A cancelled swipe animates back to its rest position and full opacity.
			animate().translationX(0)
					.alpha(1).setDuration(mAnimationTime).setListener(null);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTranslationX = 0;
			mDownX = 0;
			mSwiping = false;
			break;
		}
		}
		return true;
	}

	private void performDismiss() {
		// Animate the dismissed item to zero height, then fire the dismiss
		// callback and restore the view. This triggers layout on each
		// animation frame.

		final ViewGroup.LayoutParams lp = getLayoutParams();
		// Saved so the row can be put back to full height after onDismiss, ready to be reused.
		final int originalHeight = getHeight();

		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1)
				.setDuration(mAnimationTime);

		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// onDismiss runs before alpha, offset and height are restored.
				mCallbacks.onDismiss(mInfo);
				// Reset view presentation
				setAlpha(1f);
				setTranslationX(0);
				lp.height = originalHeight;
				setLayoutParams(lp);
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				setLayoutParams(lp);
			}
		});

		animator.start();
	}

	protected void setTime() {
		// Repeating timers show elapsed time; others show the negation of getLeftTime().
		long time = mInfo.isRepeat() ? mInfo.getPassedTime() : -mInfo.getLeftTime();
		// Rounds to the nearest second: 3,725,600 ms gives 3726 s, shown as 1 h, 2 min, 6 s.
		int intsecond = (int) ((time / 1000f) + 0.5f);
		int hour = intsecond / 3600;
		intsecond = intsecond % 3600;
		int min = intsecond / 60;
		intsecond = intsecond % 60;
		int sec = intsecond;
		mTvHour.setText(String
				.format(getContext().getString(R.string.time_content_short),
						hour));
		mTvMin.setText(String.format(
				getContext().getString(R.string.time_content_short), min));
		mTvSec.setText(String.format(
				getContext().getString(R.string.time_content_short), sec));
	}

	public void setTimer( Timer info) {
		mInfo = info;
		// The icon source follows the graphic preference at bind time; a later preference change
		// shows only after another setTimer.
		if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
			mIcon.setImageURI(info.getIcon());
		} else {
			mIcon.setImageURI(info.getImageUri());
		}
		mLabel.setText(mInfo.getLabel());
		setTime();
	}

	public static interface DismissCallbacks {
		public void onDismiss(Timer info);

		public boolean canDismiss(Timer info);
	}

	public void setDismissCallbacks(DismissCallbacks callback) {
		mCallbacks = callback;
	}

	@Override
	public void refresh() {
		// Called through Shared.RefreshExpiredTimer; setTime reads mInfo, so the row must already
		// be bound.
		setTime();
	}

	public  Timer getTimer() {
		return mInfo;
	}
}
