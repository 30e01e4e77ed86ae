/*
 * Draws a square timer dial with a background, a progress ring, an inset icon or image, and, for
 * repeating timers, a loop-count badge. onMeasure sizes the view. onSizeChanged works out the
 * centred dial square and from it the icon and badge rectangles that onDraw reads, so drawing
 * requires a completed layout. The ring is built from shadow drawables and a progress drawable
 * with a wedge erased in an offscreen layer. The setters change the icon, progress, repeat flag
 * and loop count; only the icon and progress setters trigger a redraw themselves.
 */
package com.mivavan.timer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.Shared;

public class TimerViewRun extends View {

	private Drawable mProgressD;
	private Drawable mProgressShadow;
	private Drawable mProgressShadowLeft;
	private Drawable mLoopBG;
	private Drawable mDrawBG;
	private Drawable mIcon;
	private Rect mRectBG;
	private RectF mRectFBG;
	/**
	 * The ring is hidden at exactly 1 and shown below it.
	 */
	private float mProgress = 1;
	private int mTextColor;
	private boolean mRepeat;
	private int mLoopCount = 1;
	private Paint paint;
	private Rect mLoopCountRect;
	/**
	 * Height of the digit "1" at the configured size, used to centre the loop count vertically in
	 * its badge.
	 */
	private int textHeight;
	private int mIconColor;
	private Rect mIconRect;

	/**
	 * CLEAR erases every pixel the arc covers, cutting the progress wedge out of the layer.
	 */
	private PorterDuffXfermode xfermode;
	private static final float FRAC_LOOP_LIGHT = 0.8959538f;
	private static final float FRAC_LOOP_DARK = 109f / 130;
	private static final float FRAC_IMAGE_LIGHT = 0.12283237f;
	private static final float FRAC_IMAGE_DARK = 63f / 357;
	private static final float FRAC_ICON = 63f / 195;
	private static final float PERCENT_ICON = 10f / 400;

	/**
	 * Canvas measures angles clockwise from 3 o'clock, so 270 degrees starts the arc at 12
	 * o'clock.
	 */
	private static final float START_ARC = 360f * 3 / 4;
	private static final float PROGRESS_ARC = 360f;
	private static final float PROGRESS_ARC_RE = 0;

	public void setIconUri(Uri icon) {
		// If loading throws, the stack trace is printed and the previous icon stays.
		try {
			mIcon = new BitmapDrawable(
				getContext().getResources(),
				Shared.getImageBitmap(
					getContext(),
					icon));
			// Before the first layout mRectBG is null, so the icon rectangle is left to
			// onSizeChanged.
			if (getWidth() > 0 && getHeight() > 0) {
				calIconSize();
			}
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageUri(Uri icon) {
		try {
			// The image is rounded at item_size_running in both dimensions, the same size
			// onMeasure caps an unconstrained width to.
			mIcon = new BitmapDrawable(
				getContext().getResources(),
				Shared.getRoundedImageBitmap(
					getContext(),
					icon,
					getResources()
						.getDimensionPixelSize(
							R.dimen.item_size_running),
					getResources()
						.getDimensionPixelSize(
							R.dimen.item_size_running)));
			if (getWidth() > 0 && getHeight() > 0) {
				calIconSize();
			}
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TimerViewRun(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray attributeArray = context.obtainStyledAttributes(attrs,
			R.styleable.TimerViewRun, defStyleAttr, 0);
		// The drawables are used without null checks, so the style must supply all of them.
		mDrawBG = attributeArray.getDrawable(R.styleable.TimerViewRun_background_run);
		mProgressD = attributeArray.getDrawable(R.styleable.TimerViewRun_progress_run);
		mProgressShadow = attributeArray.getDrawable(R.styleable.TimerViewRun_progress_shadow);
		mProgressShadowLeft = attributeArray.getDrawable(R.styleable.TimerViewRun_progress_shadow_left);
		mLoopBG = attributeArray.getDrawable(R.styleable.TimerViewRun_loop_indi_background);
		mTextColor = attributeArray.getColor(R.styleable.TimerViewRun_text_color, 0xFFFFFFFF);
		mIconColor = attributeArray.getColor(R.styleable.TimerViewRun_icon_color, 0xFFFFFFFF);
		// Falls back to 12 px when the style sets no text size.
		float textSize = attributeArray.getDimension(R.styleable.TimerViewRun_text_size, 12f);

		attributeArray.recycle();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextSize(textSize);
		Typeface tf = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();

		paint.getTextBounds("1", 0, 1, bounds);
		textHeight = bounds.height();

		xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	}

	public TimerViewRun(Context context) {
		this(context, null);
	}

	public TimerViewRun(Context context, AttributeSet attrs) {
		// Styles are resolved through the TimerViewRunStyle theme attribute.
		this(context, attrs, R.attr.TimerViewRunStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// mRectBG comes from onSizeChanged, so this needs a laid-out view.
		mDrawBG.setBounds(mRectBG);
		mDrawBG.draw(canvas);

		// At 0.25 the shadow turns 90 degrees counter-clockwise, and the wedge from 12 o'clock
		// back to 9 o'clock is erased from the progress drawable.
		if (mProgress < 1) {
			mProgressShadowLeft.setBounds(mRectBG);
			mProgressShadowLeft.draw(canvas);

			canvas.save();
			canvas.rotate(-mProgress * PROGRESS_ARC, (mRectFBG.left + mRectFBG.right) / 2, (mRectFBG.top + mRectFBG.bottom) / 2);
			mProgressShadow.setBounds(mRectBG);
			mProgressShadow.draw(canvas);
			canvas.restore();

			// The layer keeps the CLEAR erase to the progress drawable, leaving the background and
			// shadows already drawn intact.
			int sc = canvas.saveLayer(mRectFBG.left, mRectFBG.top, mRectFBG.right, mRectFBG.bottom, null, Canvas.ALL_SAVE_FLAG);

			mProgressD.setBounds(mRectBG);
			mProgressD.draw(canvas);
			
			paint.setXfermode(xfermode);
			paint.setColor(0xFF424242);
			canvas.drawArc(mRectFBG, START_ARC, -(PROGRESS_ARC_RE + mProgress * PROGRESS_ARC),// remaining
					true, paint);
			canvas.restoreToCount(sc);
		}

		if (mIcon != null) {
			// The filter is set on every draw, so a change to the graphic preference shows at the
			// next redraw.
			if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
				mIcon.setColorFilter(
					mIconColor,
					PorterDuff.Mode.SRC_IN);
			} else {
				mIcon.setColorFilter(null);
			}
			// PERCENT_ICON trims 2.5% of the icon rectangle from each side, so a 138 px rectangle
			// loses about 3 px per side.
			mIcon.setBounds((int) (mIconRect.left + mIconRect.width() * PERCENT_ICON),
				(int) (mIconRect.top + mIconRect.height() * PERCENT_ICON),
				(int) (mIconRect.right - mIconRect.width() * PERCENT_ICON),
				(int) (mIconRect.bottom - mIconRect.height() * PERCENT_ICON));
			mIcon.draw(canvas);
		}

		if (mRepeat) {
			mLoopBG.setBounds(mLoopCountRect);
			mLoopBG.draw(canvas);
			// paint still holds the CLEAR mode from the arc, and it must be removed before the
			// text is drawn.
			paint.setXfermode(null);
			paint.setColor(mTextColor);
			// The baseline sits half the digit height below the badge centre, which centres the
			// digit vertically.
			canvas.drawText("" + mLoopCount, (mLoopCountRect.left + mLoopCountRect.right) / 2f, mLoopCountRect.top + (mLoopCountRect.height() + textHeight) / 2f, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int size = getResources().getDimensionPixelSize(R.dimen.item_size_running);
		// With the width fixed and the height free, the height becomes the smaller of the two spec
		// sizes. For example, a width of 300 with 500 available gives a 300 px square.
		if (widthMode == MeasureSpec.EXACTLY && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST)) {
			height = width > height ? height : width;
		} else if (heightMode == MeasureSpec.EXACTLY && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST)) {
			width = width > height ? height : width;
		} else {
			// With both sides exact the spec sizes stay as given. With neither exact, only the
			// width is capped at item_size_running.
			if (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST) {
				width = width < size ? width : size;
			} else if (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST) {
				height = height < size ? height : size;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int pLeft = getPaddingLeft();
		int pTop = getPaddingTop();
		int pBottom = getPaddingBottom();
		int pRight = getPaddingRight();
		int width = w - (pLeft + pRight);
		int height = h - (pTop + pBottom);
		// The dial is the largest square inside the padding, centred on the longer axis. For
		// example, 400 by 300 with no padding gives the square from (50, 0) to (350, 300).
		if (width < height) {
			mRectBG = new Rect(pLeft, (h - width) / 2, pLeft + width, (h + width) / 2);
			mRectFBG = new RectF(mRectBG);
		} else {
			mRectBG = new Rect((w - height) / 2, pTop, (w + height) / 2, pTop + height);
			mRectFBG = new RectF(mRectBG);
		}
		calIconSize();
		float f = mRectBG.width();
		// del is the badge centre's distance from the top of the dial, as a fraction of its side
		// that depends on the theme.
		int del = (int) (f * (PrefHelper.getInstance(getContext()).getTheme() == Const.THEME_DARK ? FRAC_LOOP_DARK : FRAC_LOOP_LIGHT) + 0.5f);
		int dw = mLoopBG.getIntrinsicWidth();
		int dh = mLoopBG.getIntrinsicHeight();
		// The badge keeps its drawable's intrinsic size and is centred horizontally on the dial.
		mLoopCountRect = new Rect(mRectBG.left
			+ (mRectBG.width() - dw) / 2,
			mRectBG.top + del - dh / 2,
			mRectBG.left + (mRectBG.width() + dw) / 2,
			mRectBG.top + del + dh / 2);
	}

	/**
	 * Insets the icon square from the dial by a fraction of the side, chosen by graphic mode and,
	 * for images, by theme.
	 */
	private void calIconSize() {
		int del;
		if (PrefHelper.getInstance(getContext()).getGraphic() == Const.MODE_ICON) {
			// At a 390 px side in icon mode, the inset is 126 px per side, leaving a 138 px
			// icon.
			del = (int) (mRectBG.width() * FRAC_ICON + 0.5f);
		} else {
			float f = mRectBG.width();
			del = (int) (
				f * (PrefHelper.getInstance(getContext()).getTheme() == Const.THEME_DARK ? FRAC_IMAGE_DARK : FRAC_IMAGE_LIGHT)
				+ 0.5f);
		}
		mIconRect = new Rect(mRectBG.left + del, mRectBG.top + del, mRectBG.right - del, mRectBG.bottom - del);
	}

	public void setProgress(float progress) {
		if (progress != mProgress) {
			// 1 is kept as it is because 1 % 1 would be 0 and hide the ring; other values wrap, so
			// 1.25 becomes 0.25.
			if (progress == 1) {
				mProgress = progress;
			} else {
				mProgress = progress % 1;
			}
			invalidate();
		}
	}

	/**
	 * Neither this nor setLoopCount invalidates, so the badge changes only at the next redraw.
	 */
	public void setRepeat(boolean value) {
		mRepeat = value;
	}

	public void setLoopCount(int value) {
		mLoopCount = value;
	}
}
