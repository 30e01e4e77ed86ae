/*
 * Feeds a sticky-header grid of GroupIcon items. Each item becomes an icon cell whose bitmap is
 * fetched through a Cache owned by this adapter. Items are grouped under headers keyed by the
 * first character of their name. Header text is a free or paid label chosen from the item's name
 * and the billing state of two SKUs. The owner is expected to call setScrolling as the grid
 * scrolls, and on each load that flag is handed to the cache together with a runnable that calls
 * notifyDataSetChanged.
 */
package com.mivavan.timer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.model.GroupIcon;
import com.mivavan.timer.util.Cache;
import com.mivavan.timer.util.MyConfig;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.util.List;

public class GroupIconAdapter extends StickyGridHeadersSimpleArrayAdapter<GroupIcon> {

    private LayoutInflater mInflater;
    private ViewHolder mViewHolder;
    private ViewHolderHeader mViewHolderHeader;

    private Cache mCache;
    private Context mContext;

    private boolean isScrolling = false;
    /**
     * Handed to the cache with each load; running it calls notifyDataSetChanged, which redraws
     * every visible cell.
     */
    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public GroupIconAdapter(Context context, List<GroupIcon> objects, int headerResId, int itemResId) {
        super(context, objects, R.layout.item_header_grid, R.layout.item_icon);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = new Cache(MyConfig.onSize(context), 80, 80);

        mContext = context;
    }

    public GroupIconAdapter(Context context, GroupIcon[] objects, int headerResId, int itemResId) {
        super(context, objects, R.layout.item_header_grid, R.layout.item_icon);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = new Cache(MyConfig.onSize(context), 80, 80);

        mContext = context;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    @Override
    public long getHeaderId(int i) {
        // Items with the same first character share a header: names "A1" and "A7" both give 'A',
        // id 65. A null or empty name throws here.
        GroupIcon item = getItem(i);
        CharSequence headerChar = item.getName().subSequence(0, 1);
        return headerChar.charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // mViewHolderHeader and mViewHolder are only scratch for the current call; the holder that
        // belongs to a recycled view is the one stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_header_grid, parent, false);

            mViewHolderHeader = new ViewHolderHeader();
            mViewHolderHeader.textHeader = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mViewHolderHeader);
        } else {
            mViewHolderHeader = (ViewHolderHeader) convertView.getTag();
        }

        GroupIcon item = getItem(position);

        // Free/paid headers are only shown while neither the icon pack nor the full set is purchased
		if (null != item
				&& BillingHelper.getPurchased(mContext, mContext.getString(R.string.sku_icon_pack)) != BillingHelper.STATE_PURCHASED
				&& BillingHelper.getPurchased(mContext, mContext.getString(R.string.sku_full_set)) != BillingHelper.STATE_PURCHASED) {
			// Only the exact name "A1", ignoring case, is labelled free; every other item, such as
			// "A2" or "B1", is labelled paid.
			if (item.getName().equalsIgnoreCase("A1")) {
				mViewHolderHeader.textHeader
						.setText(mContext.getString(R.string.free));
			} else {
				mViewHolderHeader.textHeader
						.setText(mContext.getString(R.string.paid));
			}
		}

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when no recycled view is offered, and its ImageView lookup
        // is kept in the tag so findViewById runs once per view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_icon, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.imageIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        GroupIcon item = getItem(position);
        if (null != item) {
            mCache.loadBitmap(mContext, item.getIconUri(), mViewHolder.imageIcon, isScrolling, mNotifyRunnable, true);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageIcon;
    }

    private class ViewHolderHeader {
        TextView textHeader;
    }
}
