/*
 * Lets the user set a duration, capped by touch at 12 hours, by dragging an outer minute ring or
 * an inner hour ring, tapping labels that add or subtract 15 seconds, or tapping a central icon.
 * onSizeChanged builds every rectangle, radius and center that onDraw and onTouchEvent read, so it
 * must run before either of them. On ACTION_DOWN, onTouchEvent picks one zone through the on*
 * flags. It then updates hour, min and sec during the gesture, reports each change to OnTimeChange
 * and invalidates, and onDraw rotates the rings from those same fields. setTime and getTime
 * convert between milliseconds and the fields.
 */
package com.mivavan.timer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.Shared;

public class CircularTimePicker extends View {
	/**
	 * Fractions of the dial width used in onSizeChanged. The icon rectangle is inset on every side
	 * by ICON_FRAC in icon mode or IMAGE_FRAC otherwise, IMAGE_FRAC also sets the tap radius of
	 * the center icon, and HOUR_FRAC sets the radius inside which a touch drives the hour ring.
	 */
	private static final float ICON_FRAC = 0.37121212f;
	private static final float IMAGE_FRAC = 0.33333334f;
	private static final float HOUR_FRAC = 0.20454545f;
	private static final float PERCENT_ICON = 0.075f;
	private Drawable mIndicator;
	private Drawable mDial;
	private Drawable mMinuteCircle;
	private Drawable mHourCircle;
	private Drawable mIcon;
	private Drawable mTextBG;
	private Paint paint;
	private OnTimeChange mOnTimeChange;
	private OnIconClick mOnIconClick;
	private Rect mDialRect;
	private Rect mIconRect;
	private Rect mAddRect;
	private Rect mSubRect;
	private Rect mIndRect;
	/**
	 * downX/downY and downTime record where and when a gesture began, for the tap-or-drag test on
	 * ACTION_UP. preX/preY hold the previous touch point, so each move adds only the angle swept
	 * since the last event.
	 */
	private float downX, downY, preX, preY;
	private int textWidth;
	private int textHeight;
	private float hourR;
	/**
	 * Hours and minutes are floats so the rings turn smoothly while dragging; ACTION_UP rounds
	 * them, and listeners get them truncated to ints.
	 */
	private float min = 0;
	private float hour = 0;
	private long downTime;
	private float iconR;
	private int sec = 0;
	private int iconColor;
	private float centerX;
	private float centerY;
	private String mAdd;
	private String mSub;
	/**
	 * ACTION_DOWN sets exactly one of these flags, the zone the gesture started in, and ACTION_UP
	 * clears them all.
	 */
	private boolean onMinute = false;
	private boolean onHour = false;
	private boolean onIcon = false;
	private boolean onAdd = false;
	private boolean onSub = false;
	private int iconPressColor;

	public CircularTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Load attributes
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CircularTimePicker, defStyle, 0);

		// mDial and mIndicator are required because layout reads their intrinsic sizes.
		mDial = typedArray.getDrawable(R.styleable.CircularTimePicker_dial);
		mMinuteCircle = typedArray.getDrawable(R.styleable.CircularTimePicker_minuteCircle);
		mHourCircle = typedArray.getDrawable(R.styleable.CircularTimePicker_hourCircle);
		mTextBG = typedArray.getDrawable(R.styleable.CircularTimePicker_textBackground);
		iconColor = typedArray.getColor(R.styleable.CircularTimePicker_iconColor, Color.WHITE);
		iconPressColor = typedArray.getColor(R.styleable.CircularTimePicker_iconPressedColor, Color.GRAY);
		mIndicator = typedArray.getDrawable(R.styleable.CircularTimePicker_indicator);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(typedArray.getColor(R.styleable.CircularTimePicker_textColor, Color.WHITE));
		paint.setTextSize(typedArray.getDimension(R.styleable.CircularTimePicker_textSize, 20));
		paint.setTextAlign(Paint.Align.CENTER);

		typedArray.recycle();
		mAdd = getContext().getString(R.string.add_15s);
		mSub = getContext().getString(R.string.sub_15s);
		Rect rect = new Rect();
		paint.getTextBounds(mAdd, 0, mAdd.length(), rect);
		// Label boxes are sized from the text: the height is 2.5 times the add label's height and
		// the width 1.2 times the wider label, at least 48 px. For example, labels 30 and 45 px
		// wide give 54.
		textHeight = (int) (rect.height() * 2.5f);
		int labelWidth = rect.width() * 6 / 5;
		paint.getTextBounds(mSub, 0, mSub.length(), rect);
		labelWidth = labelWidth < rect.width() * 6 / 5 ? rect.width() * 6 / 5 : labelWidth;
		labelWidth = labelWidth < 48 ? 48 : labelWidth;
		textWidth = labelWidth;
	}

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public CircularTimePicker(Context context) {
		this(context, null);
	}

	/**
	 * Constructor that is called when inflating a view from XML. This version
	 * uses {@code R.attr.TimePickerStyle} as the default style attribute.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @see #CircularTimePicker(Context, AttributeSet, int)
	 */
	public CircularTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.TimePickerStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mIndicator.setBounds(mIndRect);
		mIndicator.draw(canvas);
		mDial.setBounds(mDialRect);
		mDial.draw(canvas);
		canvas.save();
		// The minute ring turns 6 degrees per minute, seconds included, so min 15 and sec 30 give
		// 93 degrees. The hour ring turns 30 degrees per hour, so hour 3 gives 90. Each rotation
		// sits inside save/restore so the rotations don't stack.
		canvas.rotate((min + ((float) sec) / 60f) / 60f * 360f, centerX,
				centerY);
		mMinuteCircle.setBounds(mDialRect);
		mMinuteCircle.draw(canvas);
		canvas.restore();
		canvas.save();
		canvas.rotate((hour / 12f) * 360f, centerX, centerY);
		mHourCircle.setBounds(mDialRect);
		mHourCircle.draw(canvas);
		canvas.restore();

		if (mIcon != null) {
			// The pressed icon is drawn at alpha 155. In icon mode it is also tinted and
			// inset by 7.5% on every side.
			if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
				mIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				if (!onIcon) {
					mIcon.setAlpha(255);
				} else {
					mIcon.setAlpha(155);
				}

				mIcon.setBounds((int) (mIconRect.left + mIconRect.width()
						* PERCENT_ICON),
						(int) (mIconRect.top + mIconRect.height()
								* PERCENT_ICON),
						(int) (mIconRect.right - mIconRect.width()
								* PERCENT_ICON),
						(int) (mIconRect.bottom - mIconRect.height()
								* PERCENT_ICON));
			} else {
				if (!onIcon) {
					mIcon.setColorFilter(null);
					mIcon.setAlpha(255);
				} else {
					mIcon.setAlpha(155);
				}
				mIcon.setBounds(mIconRect);
			}
			mIcon.draw(canvas);
		}
		// A label's background is drawn only while that label is pressed. The text is centered
		// horizontally, with its baseline at 70% of the box height.
		if (onAdd) {
			mTextBG.setBounds(mAddRect);
			mTextBG.draw(canvas);
		}
		canvas.drawText(mAdd, (mAddRect.left + mAddRect.right) / 2f,
				mAddRect.top + mAddRect.height() * 7f / 10f, paint);
		if (onSub) {
			mTextBG.setBounds(mSubRect);
			mTextBG.draw(canvas);
		}
		canvas.drawText(mSub, (mSubRect.left + mSubRect.right) / 2f, mSubRect.top
				+ mSubRect.height() * 7f / 10f, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = wSize;
		int height = hSize;
		int size = getContext().getResources().getDimensionPixelSize(
				R.dimen.time_picker_size);
		// One exact side caps the loose side to keep a square.
		// Otherwise the time_picker_size dimension bounds the loose side, and in the last branch
		// only the width changes.
		if (wMode == MeasureSpec.EXACTLY
				&& (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED)) {
			height = height > width ? width : height;
		} else if (hMode == MeasureSpec.EXACTLY
				&& (wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.UNSPECIFIED)) {
			width = width > height ? height : width;
		} else if (wMode != MeasureSpec.AT_MOST && wMode != MeasureSpec.UNSPECIFIED) {
			if (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED) {
				height = size < hSize ? size : hSize;
			}
		} else {
			width = size < wSize ? size : wSize;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int dWidth = w - paddingLeft - paddingRight;
		int dHeight = h - paddingBottom - paddingTop;
		// When the content area is narrower than it is tall, the dial takes the full content
		// width, the indicator is scaled by the same factor and stacked above it, and the pair is
		// centered vertically.
		if (dWidth < dHeight) {
			int size = w - paddingLeft - paddingRight;
			float frac = size * 1f / mDial.getIntrinsicWidth();
			int iW = (int) (frac * mIndicator.getIntrinsicWidth() + 0.5f);
			int iH = (int) (frac * mIndicator.getIntrinsicHeight() + 0.5f);
			mIndRect = new Rect((paddingLeft + w - paddingRight - iW) / 2,
					(h - paddingTop - paddingBottom - iH - size) / 2
							+ paddingTop,
					(paddingLeft + w - paddingRight + iW) / 2,
					(h - paddingTop - paddingBottom - iH - size) / 2
							+ paddingTop + iH);
			mDialRect = new Rect(paddingLeft, mIndRect.bottom, w - paddingRight,
					mIndRect.bottom + size);
		} else {
			// Otherwise the content height is shared between indicator and dial in proportion to
			// their intrinsic heights. For example, 500 px with intrinsic heights 400 and 100
			// gives a 100 px indicator over a 400 px square dial centered horizontally.
			int size = h - paddingTop - paddingBottom;
			float frac = size * 1f
					/ (mDial.getIntrinsicHeight() + mIndicator
							.getIntrinsicHeight());
			int iW = (int) (frac * mIndicator.getIntrinsicWidth() + 0.5f);
			int iH = (int) (frac * mIndicator.getIntrinsicHeight() + 0.5f);
			size -= iH;
			mIndRect = new Rect((paddingLeft + w - paddingRight - iW) / 2,
					paddingTop, (paddingLeft + w - paddingRight + iW) / 2,
					paddingTop + iH);
			mDialRect = new Rect((paddingLeft + w - paddingRight - size) / 2,
					mIndRect.bottom, (paddingLeft + w - paddingRight + size)
							/ 2, mIndRect.bottom + size);
		}
		int del = 0;
		// The graphic mode is read only here, so the inset chosen stays until the next size change
		// even if the preference changes.
		if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_IMAGE) {
			del = (int) (mDialRect.width() * IMAGE_FRAC + 0.5f);
		} else {
			del = (int) (mDialRect.width() * ICON_FRAC + 0.5f);
		}
		mIconRect = new Rect(mDialRect.left + del, mDialRect.top + del,
				mDialRect.right - del, mDialRect.bottom - del);
		// Touch radii from the dial center: within iconR a touch hits the icon, within hourR the
		// hour ring, and beyond that the minute ring.
		hourR = (mDialRect.width() - mDialRect.width() * 2 * HOUR_FRAC) / 2f;
		iconR = (mDialRect.width() - mDialRect.width() * 2 * IMAGE_FRAC) / 2f;
		centerX = (mDialRect.left + mDialRect.right) / 2f;
		centerY = (mDialRect.top + mDialRect.bottom) / 2f;
		// The subtract label sits in the dial's top-left corner and the add label in its
		// top-right, each 1.25 times the measured label size.
		mSubRect = new Rect(mDialRect.left, mDialRect.top,
				(int) (mDialRect.left + textWidth * 5f / 4f),
				(int) (mDialRect.top + textHeight * 5f / 4f));
		mAddRect = new Rect(
				(int) (mDialRect.right - textWidth * 5f / 4f),
				mDialRect.top,
				mDialRect.right,
				(int) (mDialRect.top + textHeight * 5f / 4f)
				);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			preX = x;
			preY = y;
			downX = x;
			downY = y;
			downTime = System.currentTimeMillis();
			// Zones are tested in the order add, subtract, icon, hour, minute, so the labels win
			// where they overlap the dial. The zero-size rectangle at the rounded point intersects
			// only when the point lies strictly inside.
			if (mAddRect.intersects((int) (0.5f + x), (int) (0.5f + y),
					(int) (0.5f + x), (int) (0.5f + y))) {
				onAdd = true;
				onSub = false;
				onIcon = false;
				onMinute = false;
				onHour = false;
			} else if (mSubRect.intersects((int) (0.5f + x), (int) (0.5f + y),
					(int) (0.5f + x), (int) (0.5f + y))) {
				onSub = true;
				onAdd = false;
				onIcon = false;
				onMinute = false;
				onHour = false;
			} else if (iconR >= Math.sqrt(getDistancePow2(x, y, centerX, centerY))) {
				onIcon = true;
				onMinute = false;
				onHour = false;
				onAdd = false;
				onSub = false;
			} else if (hourR >= Math.sqrt(getDistancePow2(x, y, centerX, centerY))) {
				onHour = true;
				onIcon = false;
				onMinute = false;
				onAdd = false;
				onSub = false;
				// getArc gives the unsigned angle from 12 o'clock, 0 to 180. Mirroring points left
				// of center makes it clockwise 0 to 360: a point directly left gives 90, which
				// becomes 270, so hour 9.
				double arc = getArc(centerX, centerY, centerX, mDialRect.top, x,
						y);
				if (x <= centerX) {
					arc = 360 - arc;
				}
				hour = (float) ((arc) / 360 * 12);
				if (mOnTimeChange != null) {
					mOnTimeChange.onChange((int) hour, (int) min, sec);
				}
			} else {
				onMinute = true;
				onHour = false;
				onIcon = false;
				onAdd = false;
				onSub = false;
				// This uses the same angle as for hours, but a full turn is 60 minutes, so a point
				// straight below the center gives 180 degrees and 30 minutes. At 12 hours the hour
				// drops to 11 so the total stays within 12 hours.
				double arc = getArc(centerX, centerY, centerX, mDialRect.top, x,
						y);
				if (x <= centerX) {
					arc = 360 - arc;
				}
				min = (float) ((arc) / 360 * 60);
				if (hour == 12) {
					hour = 11;
				}
				if (mOnTimeChange != null) {
					mOnTimeChange.onChange((int) hour, (int) min, sec);
				}
			}

			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (onMinute) {
				// At exactly 12 hours a clockwise drag is ignored. preX/preY still advance, so the
				// ignored angle isn't counted once the finger turns back.
				if (hour == 12) {
					if (isIncreasing(x, y)) {
						preX = x;
						preY = y;
						return false;
					}
				}
				// Adds the angle swept since the last event, signed by isIncreasing, at 60 minutes
				// per turn. For example, 90 degrees clockwise adds 15 minutes.
				float newMin = (float) (min + getArc(centerX, centerY, preX, preY,
						x, y) / 360 * 60 * (isIncreasing(x, y) ? 1 : -1));
				if (hour == 0 && newMin < 0) {
					newMin = 0;
					sec = 0;
				}
				// Crossing 12 o'clock carries into or borrows from the hour. Reaching 12 hours
				// clears the minutes, and borrowing below 0 hours clamps the hour to 0.
				if (newMin >= 60) {
					newMin -= 60;
					hour += 1;
					if (hour == 12) {
						newMin = 0;
					}
				} else if (newMin < 0) {
					newMin += 60;
					hour -= 1;
					if (hour < 0) {
						hour = 0;
					}
				}
				min = newMin;
				if (mOnTimeChange != null) {
					mOnTimeChange.onChange((int) hour, (int) min, sec);
				}
			}
			if (onHour) {
				// Drags past 12 hours clockwise or below 0 hours counter-clockwise are ignored in
				// the same way.
				if (hour == 12) {
					if (isIncreasing(x, y)) {
						preX = x;
						preY = y;
						return false;
					}
				} else if (hour == 0) {
					if (!isIncreasing(x, y)) {
						preX = x;
						preY = y;
						return false;
					}
				}
				// Hour drags use 12 hours per turn, so 90 degrees clockwise adds 3. The result is
				// clamped to 0 to 12, and hitting the top clears the minutes.
				float newHour = (float) (hour + getArc(centerX, centerY, preX, preY,
						x, y) / 360 * 12 * (isIncreasing(x, y) ? 1 : -1));
				if (newHour > 12) {
					newHour = 12;
					min = 0;
				}
				if (newHour < 0) {
					newHour = 0;
				}
				hour = newHour;
				if (mOnTimeChange != null) {
					mOnTimeChange.onChange((int) hour, (int) min, sec);
				}
			}
			preX = x;
			preY = y;

			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			long time = System.currentTimeMillis() - downTime;
			double distance = Math.sqrt(getDistancePow2(downX, downY, x, y));
			// Icon and label actions fire only if the finger is released inside the same area it
			// went down in.
			if (onIcon) {
				if (iconR >= Math.sqrt(getDistancePow2(x, y, centerX, centerY))) {
					if (mOnIconClick != null) {
						mOnIconClick.onClick();
					}
				}
			} else if (onAdd) {
				if (mAddRect.intersects((int) (0.5f + x), (int) (0.5f + y),
						(int) (0.5f + x), (int) (0.5f + y))) {
					// Adding works only below 12 hours and carries seconds into minutes and
					// minutes into hours, so 0:59:45 becomes 1:00:00.
					if (hour < 12) {
						sec = sec + 15;
						if (sec >= 60) {
							sec -= 60;
							min++;
							if (min >= 60) {
								min -= 60;
								hour++;
							}
						}
						if (mOnTimeChange != null) {
							mOnTimeChange.onChange((int) hour, (int) min, sec);
						}
					}
				}
			} else if (onSub) {
				if (mSubRect.intersects((int) (0.5f + x), (int) (0.5f + y),
						(int) (0.5f + x), (int) (0.5f + y))) {
					if (hour > 0 || min > 0 || sec > 0) {
						// Subtracting borrows the same way, so 1:00:00 becomes 0:59:45. An
						// all-zero time is left unchanged, and less than 15 s goes to 0:00:00.
						sec = sec - 15;
						if (sec < 0) {
							sec += 60;
							min--;
							if (min < 0) {
								hour--;
								min = 60 + min;
							}
						}
						if (hour < 0) {
							hour = 0;
							min = 0;
							sec = 0;
						}
						if (mOnTimeChange != null) {
							mOnTimeChange.onChange((int) hour, (int) min, sec);
						}
					}

				}
			} else if (onMinute || onHour) {
				// a long drag snaps to whole units, a short tap snaps minutes to 5
				if (time > 500 && !(distance <= 10)) {
					// A gesture counts as a long drag if it lasted over 500 ms and ended more than
					// 10 px from where it began. A minute that rounds to 60 carries one hour, and
					// the hour is capped at 12.
					hour = Math.round(hour);
					min = Math.round(min);
					if (min == 60) {
						min = 0;
						hour++;
					}
					if (hour >= 12) {
						hour = 12;
					}
					if (hour == 12) {
						min = 0;
						sec = 0;
					}
				} else {
					if (onMinute) {
						// Rounds to the nearest 5 minutes: 57.4 gives 55, while 58 gives 60, which
						// wraps to 0 and adds an hour below 12. A result under 60 at 12 hours
						// lowers the hour to 11.
						min = Math.round(min / 5) * 5;
						if (min == 60) {
							if (hour < 12) {
								hour += 1;
							}
							min = 0;
						} else if (hour == 12) {
							hour = 11;
						}
					}
					if (onHour) {
						hour = Math.round(hour);
					}
					// As with a drag, 12 hours is the most, with no minutes or seconds.
					if (hour == 12) {
						min = 0;
						sec = 0;
					}
				}
				if (mOnTimeChange != null) {
					mOnTimeChange.onChange((int) hour, (int) min, sec);
				}

			}
			// Every flag is cleared so the next gesture starts with no zone selected.
			onHour = false;
			onMinute = false;
			onIcon = false;
			onAdd = false;
			onSub = false;
			invalidate();
			return true;
		default:
			break;
		}
		// Down, move and up return true so the view keeps receiving the gesture; other actions
		// fall through to the default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Receives hour, minute and second, truncated to ints, after each change made by touch;
	 * setTime doesn't call it.
	 */
	public static interface OnTimeChange {
		public void onChange(int hour, int min, int sec);
	}

	public static interface OnIconClick {
		public void onClick();
	}

	public void setTimeChangeListener(OnTimeChange listener) {
		mOnTimeChange = listener;
	}

	/**
	 * Sets the icon to display in the center of the dial, loaded from the
	 * given image Uri.
	 * 
	 * @param uri
	 *            A Uri object to an image
	 */
	public void setIconUri(Uri uri) {
		// If loading fails the exception is only printed and the previous icon stays, since mIcon
		// is assigned only after the bitmap is built.
		try {
			mIcon = new BitmapDrawable(getContext().getResources(),
					Shared.getImageBitmap(getContext(), uri));
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageUri(Uri uri) {
		// Works like setIconUri, but the bitmap is rounded and sized to item_size_timer_view on
		// both sides.
		try {
			mIcon = new BitmapDrawable(getContext().getResources(),
					Shared.getRoundedImageBitmap(
							getContext(),
							uri,
							getResources().getDimensionPixelSize(
									R.dimen.item_size_timer_view),
							getResources().getDimensionPixelSize(
									R.dimen.item_size_timer_view)));
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTime(long time) {
		// Splits milliseconds into whole hours, minutes and seconds and drops the remainder, so
		// 3,723,500 ms gives 1:02:03. Hours aren't capped here, and the redraw waits until
		// onSizeChanged has built the rectangles.
		hour = (int) (time / 1000 / 3600);
		min = (int) (time / 1000 % 3600 / 60);
		sec = (int) (time / 1000 % 60);
		if (mDialRect != null) {
			invalidate();
		}
	}

	public long getTime() {
		// Converts back to milliseconds, including any fractional hours or minutes left mid-drag,
		// so hour 1.5 gives 5,400,000.
		return (long) (hour * 3600000 + min * 60000 + sec * 1000);
	}

	public void setOnIconClick(OnIconClick listener) {
		mOnIconClick = listener;
	}

	/**
	 * Tells whether the move from preX/preY to x/y is clockwise on screen. Both angles are
	 * measured from 3 o'clock and run 0 to 180 in either half. In the lower half a growing angle
	 * is clockwise and in the upper half a shrinking one. Crossing the horizontal counts only
	 * going down on the right or up on the left. Any other move, including none, returns false.
	 */
	private boolean isIncreasing(float x, float y) {
		double arcPre = getArc(centerX, centerY, mDialRect.right, centerY, preX,
				preY);
		double arcNow = getArc(centerX, centerY, mDialRect.right, centerY, x, y);
		if (preY >= centerY && y >= centerY) {
			if (arcPre < arcNow) {
				return true;
			}
		} else if (preY < centerY && y < centerY) {
			if (arcPre > arcNow) {
				return true;
			}
		} else if (preX >= centerX && x >= centerX && preY < centerY
				&& y >= centerY) {
			if (arcPre <= 90 && arcNow <= 90) {
				return true;
			}
		} else if (preX < centerX && x < centerX && preY >= centerY
				&& y < centerY) {
			if (arcPre > 90 && arcNow > 90) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Squared distance, summed in float and widened to double.
	 */
	private double getDistancePow2(float x1, float y1, float x2, float y2) {
		float x = ((x1 - x2) * (x1 - x2));
		float y = ((y1 - y2) * (y1 - y2));
		return x + y;
	}

	/**
	 * Unsigned angle in degrees, 0 to 180, at (cx, cy) between points 1 and 2, by the law of
	 * cosines. For example, points right of and below the center give 90.
	 */
	private double getArc(float cx, float cy, float x1, float y1, float x2,
			float y2) {
		return Math.acos((getDistancePow2(cx, cy, x1, y1)
				+ getDistancePow2(cx, cy, x2, y2) - getDistancePow2(x1, y1, x2,
				y2))
				/ (2 * Math.sqrt(getDistancePow2(cx, cy, x1, y1)
						* getDistancePow2(cx, cy, x2, y2))))
				* 180 / Math.PI;
	}
}
