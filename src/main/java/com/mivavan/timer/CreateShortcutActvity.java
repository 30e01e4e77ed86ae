/*
 * Shows up to nine saved timers in fixed slots. Tapping a filled slot returns a launcher shortcut
 * result: an intent that opens StartShortcutActivity for that timer, a name built from its time
 * and label, and a composed icon bitmap. The graphic-mode preference chooses between the timer's
 * icon and its image, both when filling the slots and when building the shortcut icon. Bitmaps
 * decoded while filling the slots go into mCache, and getShortcutIcon only reads them back from
 * there. A slot only becomes clickable after initTimerView has run setIcon for it, so its picture
 * has had the chance to be cached.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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

public class CreateShortcutActvity extends BaseActivity implements View.OnClickListener {
    /**
     * Holders in slot order: index i holds slot icl(i+1), so a timer with ID n is shown in the
     * holder at index n-1.
     */
    private ArrayList<TimerViewsHolder> mViewHolders = new ArrayList<TimerViewsHolder>();
    private Cache mCache;

    /**
     * Fraction of the shortcut size used as the inset on each side of the picture. For a 96 px
     * shortcut, 1/6 gives bounds 16 to 80.
     */
    private static float FRAC_IMAGE = 1f/6f;
    /**
     * Inset used in icon mode. For a 96 px shortcut, 0.27083334 * 96 + 0.5 truncates to 26, and (1
     * - 0.27083334) * 96 + 0.5 truncates to 70.
     */
    private static float FRAC_ICON = 0.27083334F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_preset);
        // One cache shared by setIcon, which fills it, and getShortcutIcon, which only reads it.
        mCache = new Cache(MyConfig.onSize(this));
        setupView();
    }

    private void setupView() {
        TimerViewsHolder holder;
        // Each holder looks up its views inside one included slot layout, in the same order as the
        // IDs 1 to 9.
        holder = new TimerViewsHolder(findViewById(R.id.icl1));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl2));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl3));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl4));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl5));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl6));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl7));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl8));
        mViewHolders.add(holder);

        holder = new TimerViewsHolder(findViewById(R.id.icl9));
        mViewHolders.add(holder);

        // Every stored timer is offered to initTimerView, but only IDs up to 9 get a slot. Slots
        // with no timer get no click listener or tag, so tapping them does nothing.
        ArrayList<Timer> timers = DbHelper.getInstance(getApplicationContext()).getAllItems();
        for(Timer timer : timers) {
            initTimerView(timer);
        }
    }

    public void initTimerView(Timer timer) {
        // IDs above 9 are skipped. An ID below 1 would give a negative index, and ArrayList.get
        // throws IndexOutOfBoundsException for that.
        if(timer != null && timer.getID() <= 9) {
            TimerViewsHolder holder = mViewHolders.get(timer.getID() - 1);
            if(holder == null) return;

            // The listener is only attached to slots that hold a timer.
            holder._frame.setOnClickListener(this);

            setIcon(timer.getID(), timer, holder._icon);
            // onClick reads this tag back to learn which timer was chosen.
            holder._frame.setTag(timer);

            holder._label.setText(timer.getLabel());
			int min = timer.getMin();
			int hour = timer.getHour();
			int sec = timer.getSec();
			// When minutes are 0 but hours and seconds are not, all three parts are shown with the
			// minutes as 0, so 1 h 0 m 5 s keeps a zero-minute segment. Otherwise each zero part
			// is hidden, so 0 h 5 m 0 s shows only the minutes.
			if (min == 0 && hour > 0 && sec > 0) {
				holder._hourV.setVisibility(View.VISIBLE);
				holder._hour.setText(String.format(getString(R.string.time_content_short), hour));
				holder._minV.setVisibility(View.VISIBLE);
				holder._min.setText(String.format(getString(R.string.time_content_short), min));
				holder._secV.setVisibility(View.VISIBLE);
				holder._sec.setText(String.format(getString(R.string.time_content_short), sec));
			} else {
				if (hour == 0) holder._hourV.setVisibility(View.GONE);
				else {
					holder._hourV.setVisibility(View.VISIBLE);
					holder._hour.setText(String.format(
							getString(R.string.time_content_short), hour));
				}
				if (min == 0) holder._minV.setVisibility(View.GONE);
				else {
					holder._minV.setVisibility(View.VISIBLE);
					holder._min.setText(String.format(
							getString(R.string.time_content_short), min));
				}
				if (sec == 0) holder._secV.setVisibility(View.GONE);
				else {
					holder._secV.setVisibility(View.VISIBLE);
					holder._sec.setText(String.format(
							getString(R.string.time_content_short), sec));
				}
			}
        }
    }

    /**
     * Shows the timer's picture in its slot and sizes the view. Icon mode uses the tinted
     * icon URI; any other mode uses the rounded image URI.
     */
    private void setIcon(int id, Timer timer, ImageView view) {
        int width;
        int height;

		PrefHelper prefhelper = PrefHelper.getInstance(getApplicationContext());
        if (prefhelper.getGraphic() == Const.MODE_ICON) {
            // Cached by icon URI. A miss decodes the stream and stores the result.
            Bitmap bm = mCache.getBitmapFromCache(timer.getIcon());
            if (bm == null) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(
                            timer.getIcon());
                    bm = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    mCache.addBitmapToCache(timer.getIcon(), bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            view.setImageBitmap(bm);

			// SRC_IN keeps the icon's shape but replaces its colour with the theme tint; the dark
			// theme takes the dark colour.
			view.setColorFilter(prefhelper.getTheme() == Const.THEME_DARK ? getResources()
					.getColor(R.color.preset_timer_icon_dark)
					: getResources().getColor(
							R.color.preset_timer_icon_light),
					PorterDuff.Mode.SRC_IN);
            // Icon mode uses item_size for both sides.
            width = height = getResources().getDimensionPixelSize(R.dimen.item_size);
        } else {
            // Image mode shows the picture's own colours, so any tint is removed.
            view.clearColorFilter();
            width = height = getResources().getDimensionPixelSize(
                    R.dimen.item_size_image_mode);

            Bitmap bm;
            try {
                bm = mCache.getBitmapFromCache(timer.getImageUri());
                if (bm == null) {
                    // Resolver URIs are read through the content resolver; other URIs are treated as
                    // file paths and decoded at the slot size.
                    if (Shared.getImageUriType(timer.getImageUri()) == Shared.URI_TYPE_RESOLVER) {
                        InputStream inputStream = getContentResolver()
                                .openInputStream(timer.getImageUri());
                        bm = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } else {
                        String filePath = timer.getImageUri().getPath();
                        // A file path that no longer exists falls back to the bundled drawable,
                        // and that fallback is cached under the timer's URI.
                        if (new File(filePath).exists())
                            bm = Shared.decodeFile(
                                    filePath,
                                    getResources().getDimensionPixelSize(
                                            R.dimen.item_size_image_mode),
                                    getResources().getDimensionPixelSize(
                                            R.dimen.item_size_image_mode));
                        else {
                            bm = ((BitmapDrawable) getResources().getDrawable(
                                    R.drawable.image_bike)).getBitmap();
                        }
                    }
                    // The unrounded bitmap is cached. Rounding is applied again every time it is
                    // shown, and again in getShortcutIcon.
                    mCache.addBitmapToCache(timer.getImageUri(), bm);
                }
                // round corners
                bm = Shared.getRoundedImageBitmap(this, bm);

                view.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both branches set width equal to height, so the picture sits in a centred square inside
        // its FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                height);
        params.gravity = Gravity.CENTER;

        view.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Only filled slots carry a Timer tag. Any other view reaching here has a null tag and is
        // ignored.
        Timer timer = (Timer) v.getTag();
        if (timer != null) {
            returnResult(timer);
        }
    }

    /**
     * Builds the shortcut result: the shortcut intent opens StartShortcutActivity with the timer
     * ID under Timer.INFO.
     */
    private void returnResult(Timer timer) {
        Intent i = new Intent(getApplicationContext(), StartShortcutActivity.class);
        i.putExtra(Timer.INFO, timer.getID());

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        // The hour form is used only when hours are above 0. For example, 0 h 5 m 30 s uses
        // shortcut_name_without_hour with minutes, seconds and label.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, timer.getHour() > 0 ? String.format(
				getString(R.string.shortcut_name), timer.getHour(), timer.getMin(),
				timer.getSec(), timer.getLabel()) : String.format(
				getString(R.string.shortcut_name_without_hour),
				timer.getMin(), timer.getSec(), timer.getLabel()));

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                getShortcutIcon(timer));

        // Now, return the result to the launcher
        setResult(RESULT_OK, intent);
        // Finishing right after setResult hands the shortcut data back to the launcher that
        // started this activity.
        finish();
    }

    /**
     * Builds the shortcut bitmap. A cached picture is layered as base drawable, then the inset
     * picture, then the colour circle on top. With no cached picture, the launcher icon scaled to
     * the shortcut size is used instead.
     */
    private Bitmap getShortcutIcon(Timer timer) {
        boolean isIconMode = PrefHelper.getInstance(getApplicationContext()).getGraphic() == Const.MODE_ICON;
        // Only the cache is consulted, with no decoding, so a picture that failed to load in
        // setIcon leads to the launcher-icon fallback.
        Bitmap bm = mCache.getBitmapFromCache(isIconMode ? timer.getIcon() : timer.getImageUri());
        if (!isIconMode) bm = Shared.getRoundedImageBitmap(this, bm);
        int size = getResources().getDimensionPixelSize(R.dimen.shortcut);

        if (bm != null) {
            Drawable image = new BitmapDrawable(getResources(), bm);
            Drawable back = getResources().getDrawable(R.drawable.shortcut_base);
            Drawable front = getResources().getDrawable(R.drawable.shortcut_color_circle);
            float frac = isIconMode ? FRAC_ICON : FRAC_IMAGE;
            // A fresh square ARGB_8888 bitmap replaces bm as the drawing target. The source
            // picture is already wrapped in the image drawable above.
            bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bm);
            back.setBounds(0, 0, size, size);
            back.draw(c);
            // Adding 0.5 before the int cast rounds to the nearest pixel, keeping the picture
            // centred with equal margins on each side.
            image.setBounds((int) ((frac) * size + 0.5f),
                    (int) ((frac) * size + 0.5f), (int) ((1 - frac) * size + 0.5f),
                    (int) ((1 - frac) * size + 0.5f));
            image.draw(c);
            front.setBounds(0, 0, size, size);
            front.draw(c);
        } else {
            Drawable image = getResources().getDrawable(R.drawable.ic_launcher);
            // The scaling passes false for filtering.
            bm = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), size, size, false);
        }

        return bm;
    }

    /**
     * Caches the views of one slot: the clickable frame, the picture, the label, and each time
     * part's text together with its container, which is hidden when that part is zero.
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

        public TimerViewsHolder(View v) {
            _frame = (FrameLayout) v.findViewById(R.id.fram);
            _icon = (ImageView) v.findViewById(R.id.image);
            _label = (TextView) v.findViewById(R.id.textLabel);

			_hour = (TextView) v.findViewById(R.id.tvHour);
			_min = (TextView) v.findViewById(R.id.tvMin);
			_sec = (TextView) v.findViewById(R.id.tvSec);
			_hourV = v.findViewById(R.id.llHour);
			_minV = v.findViewById(R.id.llMin);
			_secV = v.findViewById(R.id.llSec);

        }

    }
}
