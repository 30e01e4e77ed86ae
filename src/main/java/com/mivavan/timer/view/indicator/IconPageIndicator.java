/*
 * Mirrors a ViewPager as a row of icons. setViewPager attaches this view as the pager's page
 * listener and builds one ImageView per page from the adapter, and each page selection marks its
 * icon and scrolls it to the centre. Because it takes the pager's listener slot, other code that
 * needs page events registers with this view's setOnPageChangeListener and gets every event
 * forwarded.
 */
package com.mivavan.timer.view.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A centred row of one icon per pager page (the adapter's getIconResId); the current page's icon
 * is selected. It listens to the pager and passes every page event on to its own listener.
 */
public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private static final int ICON_SPACING_DP = 4;

    private LinearLayout mIconsLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private Runnable mIconSelector;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the row to at least the view's width, so a few icons sit centred
        // instead of at the left.
        setFillViewport(true);

        mIconsLayout = new LinearLayout(context);
        mIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        mIconsLayout.setGravity(Gravity.CENTER);
        addView(mIconsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // The pager's adapter must be set before this call, because notifyDataSetChanged reads it
        // at once.
        mViewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds the row from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        mIconsLayout.removeAllViews();
        // The adapter must implement IconPagerAdapter; any other adapter fails this cast.
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        // Converts dp to pixels, rounded to nearest: 4 dp at density 1.5 gives 6, and at 2.625
        // gives 11.
        int spacing = (int) (ICON_SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(getContext());
            view.setImageResource(adapter.getIconResId(i));
            view.setPadding(spacing, 0, spacing, 0);
            mIconsLayout.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Reselects the pager's current page, because removeAllViews dropped the old selection.
        setCurrentItem(mViewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * Selects the icon of the given page and scrolls it into view.
     */
    private void setCurrentItem(int item) {
        int count = mIconsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            mIconsLayout.getChildAt(i).setSelected(i == item);
        }
        // An item past the last icon, as with an empty adapter, gets no scroll.
        if (item < count) {
            final View iconView = mIconsLayout.getChildAt(item);
            if (mIconSelector != null) {
                // Cancels a scroll that has not run yet, so quick page changes end on the latest
                // page only.
                removeCallbacks(mIconSelector);
            }
            mIconSelector = new Runnable() {
                public void run() {
                    // Posted so it runs after layout, when the icon's left edge and width are
                    // known. Example: in a view 300 wide, an icon 40 wide at left 200 scrolls to
                    // 70, which centres it.
                    smoothScrollTo(iconView.getLeft() - (getWidth() - iconView.getWidth()) / 2, 0);
                    mIconSelector = null;
                }
            };
            post(mIconSelector);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
