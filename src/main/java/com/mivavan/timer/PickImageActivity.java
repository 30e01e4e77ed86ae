/*
 * Builds one ImagePicker per bundled image name, marks the one whose URI equals the caller's
 * intent data, and shows them all in a grid through ImagePickerAdapter. The scroll state switches
 * the adapter between a scrolling mode and an idle mode, and a tap ends the activity with the
 * chosen URI.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.timer.adapter.ImagePickerAdapter;
import com.mivavan.timer.model.ImagePicker;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;

import java.util.ArrayList;

/**
 * Grid of the images the app ships. The intent data is the current image, shown checked; a tap
 * returns the picked image's URI as the result data with RESULT_OK.
 */
public class PickImageActivity extends BaseActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String[] IMAGES = { "image_clock", "image_vegetable_cooking",
            "image_spaghetti", "image_fish1", "image_break_time", "image_bike", "image_yoga",
            "image_learn", "image_laundry", "image_test" };

    private GridView mGridView;
    private ImagePickerAdapter mImagePickerAdapter;
    private ArrayList<ImagePicker> mArrImagePickers = new ArrayList<ImagePicker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflates with it.
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker_image);

        Uri current = getIntent().getData();
        for (String name : IMAGES) {
            ImagePicker picker = new ImagePicker();
            picker.setUriImage(Shared.parseResourceToUri(getApplicationContext(), name));
            // The match works because both URIs are built by parseResourceToUri; with no intent
            // data, equals gets null and no image is selected.
            picker.setIsSelected(picker.getUriImage().equals(current));
            mArrImagePickers.add(picker);
        }

        mImagePickerAdapter = new ImagePickerAdapter(this, mArrImagePickers);
        mGridView = (GridView) findViewById(R.id.gridImage);
        mGridView.setAdapter(mImagePickerAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Same as PickIconActivity: images are loaded only while the grid is not flinging.
        if (scrollState == SCROLL_STATE_FLING) {
            mImagePickerAdapter.setScrolling(true);
            // notifyDataSetChanged makes the grid rebind its cells, so they are drawn again under
            // the new mode.
            mImagePickerAdapter.notifyDataSetChanged();
        } else {
            mImagePickerAdapter.setScrolling(false);
            mImagePickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent();
        i.setData(mImagePickerAdapter.getItem(position).getUriImage());
        // Only the URI is returned; Back without a tap leaves the result as a cancel.
        setResult(RESULT_OK, i);
        finish();
    }
}
