/*
 * Seeds the database with nine preset timers built from four parallel arrays, all sharing the
 * ringtone stored in preferences, then closes at once without waiting for input.
 */
package com.mivavan.timer;

import android.os.Bundle;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;

/**
 * First run: stores the nine preset timers with IDs 1 to 9 (slots icl1 to icl9), records the run
 * and returns RESULT_OK to EntranceActivity.
 */
public class SetupActivity extends BaseActivity {

    /**
     * LABELS, ICONS, IMAGES and MINUTES are read by the same index and must keep the same length
     * and order; LABELS sets the loop bound.
     */
    private static final int[] LABELS = { R.string.vegetable_cooking, R.string.pasta_cooking,
            R.string.fish_cooking, R.string.break_time, R.string.do_exercise, R.string.yoga_time,
            R.string.reading_book, R.string.laundry, R.string.exam_time };

    private static final String[] ICONS = { "ic_carrot", "ic_coking_pot", "ic_fish",
            "ic_coffee_paper_cup", "ic_dumbbell", "ic_yoga", "ic_bookmark", "ic_towel",
            "ic_diploma1" };

    private static final String[] IMAGES = { "image_vegetable_cooking", "image_spaghetti",
            "image_fish1", "image_break_time", "image_bike", "image_yoga", "image_learn",
            "image_laundry", "image_test" };

    /**
     * Durations in minutes, in slot order.
     */
    private static final int[] MINUTES = { 8, 10, 15, 15, 30, 20, 30, 45, 90 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        // Read once, so every preset starts with the same default sound.
        RingtoneInfo ringtone = PrefHelper.getInstance(getApplicationContext()).getSoundInfo();

        for (int i = 0; i < LABELS.length; i++) {
            Timer timer = new Timer();
            // A preset's ID is its slot number. insertOrUpdateItem inserts when no row has the ID,
            // so a fresh table hands out 1 to 9 in this order.
            timer.setID(i + 1);
            timer.setLabel(getString(LABELS[i]));
            // Converts minutes to milliseconds: slot 1 is 8 minutes, 480000 ms, and slot 9 is 90
            // minutes, 5400000 ms. The long literal makes the product a long, matching the
            // millisecond time.
            timer.setTime(MINUTES[i] * 60000L);
            timer.setIcon(Shared.parseResourceToUri(getApplicationContext(), ICONS[i]));
            timer.setImageUri(Shared.parseResourceToUri(getApplicationContext(), IMAGES[i]));
            timer.setRingtone(ringtone);
            dbHelper.insertOrUpdateItem(timer);
        }

        dbHelper.setRunTimes(1);

        // The result is set before finish, so the caller sees RESULT_OK rather than a cancel.
        setResult(RESULT_OK);
        finish();
    }
}
