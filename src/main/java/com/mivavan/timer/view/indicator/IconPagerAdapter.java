/*
 * Two lookups for a pager indicator: how many pages there are, and the drawable resource id for
 * each page index.
 */
package com.mivavan.timer.view.indicator;

/**
 * A pager adapter that gives IconPageIndicator one icon per page.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
