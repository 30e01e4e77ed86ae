/*
 * Runs without a layout: it looks up the preset named by the shortcut, checks the running-timer
 * limit, then either inserts a running copy and opens the main screen or opens the purchase
 * screen. It finishes in every case.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Analytics;

/**
 * Target of the launcher shortcuts made by CreateShortcutActvity: the int extra Timer.INFO is a preset
 * ID. Starts a copy of that preset as a running timer and opens the main screen, which loads it
 * from the database and hands it to SecTicker. Shows no screen of its own.
 */
public class StartShortcutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        // An unknown ID gives no timer, and nothing is started.
        Timer timer = dbHelper.getTimer(getIntent().getIntExtra(Timer.INFO, -1));
        if (timer != null) {
            // Same limit as the preset page: a timer may start while at most max_timer_run are
            // running, or always with the full set purchased.
            if (dbHelper.getAllItemsRunning().size() <= getResources().getInteger(R.integer.max_timer_run)
                    || BillingHelper.getPurchased(this, getString(R.string.sku_full_set)) == BillingHelper.STATE_PURCHASED) {
                // The preset row stays as it is; the running timer is a new row with its own ID.
                timer.setStartTime(System.currentTimeMillis());
                // insert returns the new row's ID, which is set on the object so that it now
                // stands for the running copy rather than the preset.
                int id = dbHelper.insert(timer);
                timer.setID(id);
                // Logged with this class's name and the timer's length in milliseconds.
                Analytics.startTimer(getApplicationContext(), getClass().getName(), timer.getTime());

                // CLEAR_TOP recreates a main screen that is already open, so it reloads the
                // running timers.
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // When the limit is reached and the full set is not purchased, the purchase screen
                // opens instead.
                startActivity(new Intent(this, ActivityPurChase.class));
            }
        }
        // Finishing in every branch leaves no empty window of this activity behind.
        finish();
    }
}
