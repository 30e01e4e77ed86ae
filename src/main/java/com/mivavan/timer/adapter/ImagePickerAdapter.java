/*
 * Adapts a list of ImagePicker entries to item views that show a cached image and a check mark on
 * selected entries. Images load through a Cache built by the constructor. On each load the
 * scrolling flag and a redraw runnable are passed along, and the owner updates that flag through
 * setScrolling.
 */
package com.mivavan.timer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivavan.timer.R;
import com.mivavan.timer.model.ImagePicker;
import com.mivavan.timer.util.Cache;
import com.mivavan.timer.util.MyConfig;

import java.util.ArrayList;

public class ImagePickerAdapter extends ArrayAdapter<ImagePicker> {

    private LayoutInflater mInflater;
    private ViewHolder mViewHolder;

    private Cache mCache;
    private Context mContext;

    private boolean isScrolling = false;
    /**
     * Running this redraws every visible cell by calling notifyDataSetChanged.
     */
    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public ImagePickerAdapter(Context context, ArrayList<ImagePicker> arrImagePickers) {
        super(context, R.layout.item_picker_image, arrImagePickers);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = new Cache(MyConfig.onSize(context), 150, 150);

        mContext = context;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated once per recycled view; both ImageView lookups are stored in the tag.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_picker_image, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            mViewHolder.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        ImagePicker iPicker = getItem(position);
        if (null != iPicker) {
            mCache.loadBitmap(mContext, iPicker.getUriImage(), mViewHolder.image, isScrolling, mNotifyRunnable, false);

            // Visibility is set in both branches because views are recycled: a cell reused from a
            // selected entry would otherwise keep its check shown.
            if (iPicker.isIsSelected()) {
                mViewHolder.check.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.check.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        ImageView check;
    }

}
