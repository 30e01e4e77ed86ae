/*
 * Fills nine fixed preset slots from the timers in DbHelper, mapping timer IDs 1 to 9 onto slots 1
 * to 9. Tapping a slot starts a fresh database copy of that preset: it is inserted with its start
 * time, added to the host ActivityMain's ticker and running list, and shown on a new
 * FragmentRunning page that the pager then switches to. A long press opens the host's panel on
 * that slot's timer. Activity results either redraw one slot after an edit or start a timer as a
 * tap would. Icons and images are decoded once per URI and kept in a Cache.
 */
package com.mivavan.timer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Cache;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FragmentPreset extends Fragment implements View.OnClickListener,
        Const, View.OnLongClickListener {
    /**
     * Timers read from the database when the view is set up; null when none are returned.
     */
    private ArrayList<Timer> mTimerInfos;
    /**
     * Index i holds the views of the slot whose timer ID is i + 1, in the same order as the
     * included slot layouts.
     */
    private ArrayList<TimerViewsHolder> mViewHolders = new ArrayList<TimerViewsHolder>();
    private DbHelper mDbHelper;
    private PrefHelper mPrefHelper;

    /**
     * Keyed by icon or image URI and holds bitmaps before rounding.
     */
    private Cache mCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = DbHelper.getInstance(getActivity());
        mPrefHelper = PrefHelper.getInstance(getActivity());
        mCache = new Cache(MyConfig.onSize(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_preset, null);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        // onCreateView can run again when the view is recreated, and without clearing nine more
        // holders would be appended, so ID 1 would map to a stale view.
        mViewHolders.clear();
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl1)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl2)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl3)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl4)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl5)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl6)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl7)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl8)));
        mViewHolders.add(new TimerViewsHolder(view.findViewById(R.id.icl9)));

        // A slot with no matching timer keeps its layout defaults and gets no click listeners, so
        // it does not respond to taps.
        mTimerInfos = mDbHelper.getAllItems();
        if (mTimerInfos != null) {
            for (Timer info : mTimerInfos) {
                initTimerView(info);
            }
        }
    }

    /**
     * ID n goes to holder n - 1. For example, ID 4 lands on the fourth slot, and IDs of 0, below 0
     * or above 9 are ignored. Calling this again for the same ID redraws that slot in place.
     */
    public void initTimerView(Timer info) {
        if (info == null || info.getID() > 9)
            return;

        TimerViewsHolder holder = null;
        int index = info.getID() - 1;
        if (index >= 0 && index < mViewHolders.size()) {
            holder = mViewHolders.get(index);
        }

        if (holder == null)
            return;

        holder._frame.setOnClickListener(this);
        holder._frame.setOnLongClickListener(this);

        setIcon(info.getID(), info, holder._icon);
        // The tag carries the slot's Timer to onClick and onLongClick.
        holder._frame.setTag(info);
        holder._label.setText(info.getLabel());

        int iMin = info.getMin();
        int iHour = info.getHour();
        int iSec = info.getSec();

        // With hours and seconds set but zero minutes, all three fields are shown, so 1 h 0 m 30 s
        // shows a 0 between them. In every other case each zero field is hidden, so 0 h 5 m 0 s
        // shows minutes only and 2 h 0 m 0 s shows hours only.
        if (iMin == 0 && iHour > 0 && iSec > 0) {
            holder._hourV.setVisibility(View.VISIBLE);
            holder._hour.setText(String.format(
                    getString(R.string.time_content_short), iHour));
            holder._minV.setVisibility(View.VISIBLE);
            holder._min.setText(String.format(
                    getString(R.string.time_content_short), iMin));
            holder._secV.setVisibility(View.VISIBLE);
            holder._sec.setText(String.format(
                    getString(R.string.time_content_short), iSec));

        } else {
            if (iHour == 0) {
                holder._hourV.setVisibility(View.GONE);
            } else {
                holder._hourV.setVisibility(View.VISIBLE);
                holder._hour.setText(String.format(
                        getString(R.string.time_content_short), iHour));
            }

            if (iMin == 0) {
                holder._minV.setVisibility(View.GONE);
            } else {
                holder._minV.setVisibility(View.VISIBLE);
                holder._min.setText(String.format(
                        getString(R.string.time_content_short), iMin));
            }

            if (iSec == 0) {
                holder._secV.setVisibility(View.GONE);
            } else {
                holder._secV.setVisibility(View.VISIBLE);
                holder._sec.setText(String.format(
                        getString(R.string.time_content_short), iSec));
            }
        }
    }

    /**
     * Icon mode draws the timer's icon tinted with the theme colour. Any other mode draws its
     * image URI, rounded. Both cache the decoded bitmap by URI, and the display size differs by
     * mode.
     */
    private void setIcon(int iTimerPos, Timer info, ImageView img) {
        // Chosen by mode below and then applied as a square, centred layout at the end.
        int size = 0;
        if (mPrefHelper.getGraphic() == MODE_ICON) {
            Bitmap bitmap = mCache.getBitmapFromCache(info.getIcon());
            if (bitmap == null) {
                try {
                    InputStream image_stream = getActivity().getContentResolver().openInputStream(info.getIcon());
                    bitmap = BitmapFactory.decodeStream(image_stream);
                    // If opening fails, bitmap stays null and is not cached, so the image is
                    // cleared and the next call tries again.
                    image_stream.close();
                    mCache.addBitmapToCache(info.getIcon(), bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            img.setImageBitmap(bitmap);
            // SRC_IN keeps the icon's alpha and replaces its colours with the theme colour, so the
            // icon draws as a single-colour shape.
            img.setColorFilter(mPrefHelper.getTheme() == THEME_DARK ? getResources().getColor(R.color.preset_timer_icon_dark) : getResources().getColor(R.color.preset_timer_icon_light),
                    PorterDuff.Mode.SRC_IN);

            size = getResources().getDimensionPixelSize(R.dimen.item_size);
        } else {
            // The same ImageView may have been tinted earlier in icon mode.
            img.clearColorFilter();

            size = getResources().getDimensionPixelSize(R.dimen.item_size_image_mode);

            try {
                Bitmap bitmap = mCache.getBitmapFromCache(info.getImageUri());
                if (bitmap == null) {
                    // Resolver URIs are read through the content resolver. Anything else is treated
                    // as a file path, decoded at item size, and falls back to a bundled drawable
                    // when the file is missing.
                    int type = Shared.getImageUriType(info.getImageUri());
                    if (type == Shared.URI_TYPE_RESOLVER) {
                        InputStream image_stream = getActivity().getContentResolver().openInputStream(info.getImageUri());
                        bitmap = BitmapFactory.decodeStream(image_stream);
                        image_stream.close();

                    } else {
                        String path = info.getImageUri().getPath();
                        if (new File(path).exists()) {
                            bitmap = Shared.decodeFile(path
                                    , getResources().getDimensionPixelSize(R.dimen.item_size_image_mode)
                                    , getResources().getDimensionPixelSize(R.dimen.item_size_image_mode));
                        } else {
                            // The fallback is cached under the missing file's URI, so a file that
                            // appears later still shows the fallback while that entry stays
                            // cached.
                            bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.image_bike)).getBitmap();
                        }
                    }
                    mCache.addBitmapToCache(info.getImageUri(), bitmap);
                }

                // Rounding runs on every call because the cache holds the unrounded bitmap.
                bitmap = Shared.getRoundedImageBitmap(getActivity(), bitmap);

                img.setImageBitmap(bitmap);

            } catch (IOException e) {
                // On failure the image keeps what it showed before, but the size below is still
                // applied.
                e.printStackTrace();
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                size, size);
        layoutParams.gravity = Gravity.CENTER;
        img.setLayoutParams(layoutParams);

    }

    @Override
    public boolean onLongClick(View v) {
        ((ActivityMain) getActivity()).mSlidingUpPanelLayout.expandPane();
        ((ActivityMain) getActivity()).mItem =  (Timer) v.getTag();
        ((ActivityMain) getActivity()).mBtnSaveStartQuick.setText(getString(R.string.save));
        // Returning true consumes the press, so onClick does not also fire for the same touch.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edit result redraws the slot matching the returned timer's ID. A quick-start result
        // starts the returned timer just as a slot tap would.
        switch (requestCode) {
            case REQUEST_EDIT_TIMER:
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    Timer info = data.getExtras().getParcelable(Timer.INFO);
                    initTimerView(info);
                }
                break;
            case REQUEST_START_QUICK:
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    Timer info = data.getExtras().getParcelable(Timer.INFO);
                    addTimerToViewPager(info);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A fresh copy of the preset, so the slot's own object never becomes a running timer.
        Timer info = mDbHelper.getTimer(((Timer) v.getTag()).getID());
        addTimerToViewPager(info);
    }

    private void addTimerToViewPager(Timer info){
        try {
            ArrayList<Timer> mArrTimerRunning = ((ActivityMain) getActivity()).mArrTimerRunning;
            // A timer starts when the running list has no more than max_timer_run entries or the
            // full set is purchased. Any other case, including a null timer or list, opens the
            // purchase screen.
            if (info != null && mArrTimerRunning != null && (mArrTimerRunning.size() <= getResources().getInteger(R.integer.max_timer_run)
                            || BillingHelper.getPurchased(getActivity(), getString(R.string.sku_full_set)) == BillingHelper.STATE_PURCHASED)) {
                // The start time is set before the insert so the stored row carries it.
                info.setStartTime(System.currentTimeMillis());

                int dbId = mDbHelper.insert(info);
                // The new database ID replaces the preset ID, so the ticker, running list and page
                // all refer to the new row rather than slot 1 to 9.
                info.setID(dbId);

                ((ActivityMain) getActivity()).mSecTicker.addTimer(info);
                mArrTimerRunning.add(info);
                FragmentRunning fragmentRunning = new FragmentRunning();
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRAS_TIMER, info);
                fragmentRunning.setArguments(bundle);
                ((ActivityMain) getActivity()).addFragment(fragmentRunning);
                ((ActivityMain) getActivity()).sortListRunning(true);

                // Looked up after sortListRunning, since sorting can move the new timer, and
                // indexOf uses Timer's equals. The pager page is the list position plus one.
                int index = mArrTimerRunning.indexOf(info);
                ((ActivityMain) getActivity()).mViewPager.setCurrentItem(index + 1);
            } else {
                    startActivity(new Intent(
                            getActivity(),
                            ActivityPurChase.class));
            }
        } catch (Throwable t) {
            // Any failure here, including a host that is not ActivityMain, is printed and dropped,
            // so the tap then does nothing visible.
            t.printStackTrace();
        }
    }


    /**
     * Lookups are scoped to one included slot, so all nine slots can share the same inner view
     * IDs. The V fields are the containers whose visibility is toggled, and the matching TextViews
     * hold the numbers.
     */
    private class TimerViewsHolder {
        public FrameLayout _frame;
        public ImageView _icon;
        public TextView _label;
        public TextView _hour;
        public TextView _min;
        public TextView _sec;
        public View _hourV;
        public View _minV;
        public View _secV;

        public TimerViewsHolder(View view) {
            this._frame = (FrameLayout) view.findViewById(R.id.fram);
            this._icon = (ImageView) view.findViewById(R.id.image);
            this._label = (TextView) view.findViewById(R.id.textLabel);
            this._hour = (TextView) view.findViewById(R.id.tvHour);
            this._min = (TextView) view.findViewById(R.id.tvMin);
            this._sec = (TextView) view.findViewById(R.id.tvSec);
            this._hourV = view.findViewById(R.id.llHour);
            this._minV = view.findViewById(R.id.llMin);
            this._secV = view.findViewById(R.id.llSec);

        }
    }
}
