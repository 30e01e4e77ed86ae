/*
 * Shows grouped icons in a sticky-header grid and returns the chosen icon's URI to the caller as
 * the data of a RESULT_OK intent. Positions past a configured limit stay locked unless the icon
 * pack or the full set is purchased. A locked tap opens the purchase screen instead and leaves
 * this activity open. While the grid flings, the adapter is flagged as scrolling and refreshed,
 * and the flag is cleared once the fling ends.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.timer.adapter.GroupIconAdapter;
import com.mivavan.timer.model.GroupIcon;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

public class PickIconActivity extends BaseActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    private StickyGridHeadersGridView mGridView;
    private GroupIconAdapter mGroupIconAdapter;
    private ArrayList<GroupIcon> mArrGroupIcons = new ArrayList<GroupIcon>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect when the window is built.
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_icon);
        mArrGroupIcons.addAll(Shared.getGroupIcon(this.getApplicationContext()));
        mGroupIconAdapter = new GroupIconAdapter(this, mArrGroupIcons, R.layout.item_header_grid,
                R.layout.item_icon);
        mGridView = (StickyGridHeadersGridView) findViewById(R.id.grid);
        mGridView.setAdapter(mGroupIconAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going home finishes the activity with no result set, so the caller receives
            // RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (view.getId() == R.id.grid) {
            // Only the fling state sets the flag. Touch scrolling and idle both clear it.
            if (scrollState == SCROLL_STATE_FLING) {
                mGroupIconAdapter.setScrolling(true);
                mGroupIconAdapter.notifyDataSetChanged();
            } else {
                mGroupIconAdapter.setScrolling(false);
                mGroupIconAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position is locked only if it is strictly greater than max_icon_pack and neither
        // purchase is recorded. For example, with a limit of 20, positions 0 to 20 are always
        // free, and owning either purchase unlocks the rest.
        if(position> getResources().getInteger(R.integer.max_icon_pack) &&
                BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_icon_pack))
                        != BillingHelper.STATE_PURCHASED && BillingHelper.getPurchased(getApplicationContext(),
                getString(R.string.sku_full_set)) != BillingHelper.STATE_PURCHASED ){
            // The purchase screen is started without finishing this activity, so the user comes
            // back to the picker.
            startActivity(new Intent(this, ActivityPurChase.class));
        }
        else {
            Intent i = new Intent();
            // The result intent carries only the icon's URI as its data.
            i.setData(mGroupIconAdapter.getItem(position).getIconUri());
            setResult(RESULT_OK, i);
            finish();
        }
    }
}
