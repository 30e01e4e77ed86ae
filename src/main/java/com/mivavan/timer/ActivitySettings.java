/*
 * Settings screen. setupView loads each control's current value from PrefHelper before attaching
 * its listener, and each listener then writes changes back and logs them through Analytics. Theme
 * and graphic-mode changes also redraw the widgets of non-running timers and restart through
 * Util.restart. Sound, vibrate and smart-rise changes are only stored. Image mode requires the
 * image pack or the full set; without them the screen falls back to icon mode and opens
 * ActivityPurChase. Back and a RESULT_OK from a started activity both leave through back(), which
 * sets the result and plays the slide-down exit.
 */
package com.mivavan.timer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.dialog.LocalePickerDialog;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Analytics;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Util;

import java.util.ArrayList;

public class ActivitySettings extends Activity implements View.OnClickListener, Const,
        CompoundButton.OnCheckedChangeListener {

    public static final int RESULT_CHANGE_THEME = 2;

    private PrefHelper mPrefHelper;

    private RadioButton mRdoIcon;
    private RadioButton mRdoImage;

    /**
     * back() reports RESULT_OK to the caller only when this is true.
     */
    private boolean isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the stored theme applies to the layout
        // inflated below.
        MyConfig.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        mPrefHelper = PrefHelper.getInstance(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Any stored theme other than THEME_LIGHT gets the dark action bar.
        if (mPrefHelper.getTheme() == THEME_LIGHT) {
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_action_bar_light));
        } else {
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_action_bar_dark));
        }
        getActionBar().setTitle(getString(R.string.settings_actionbar));

        setupView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stop(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through back() so the result and slide-down animation apply. Other keys, such
        // as volume, keep their usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A missing TO_ACTIVITY extra counts as TO_PRESET, so any RESULT_OK with data closes this
        // screen.
        if (resultCode == RESULT_OK && data != null
                && data.getIntExtra(TO_ACTIVITY, TO_PRESET) == TO_PRESET) {
            back();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes directly and skips back(): no result is set and no slide-down
        // animation plays.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupView() {

        mRdoIcon = (RadioButton) findViewById(R.id.rdoIcon);
        mRdoImage = (RadioButton) findViewById(R.id.rdoImage);

        // Any stored mode other than MODE_IMAGE, including the MODE_ICON default, shows icon mode.
        if (mPrefHelper.getGraphic() == MODE_IMAGE) {
            mRdoImage.setChecked(true);
            mRdoIcon.setChecked(false);
        } else {
            mRdoIcon.setChecked(true);

            mRdoImage.setChecked(false);
        }

        RadioGroup rdoTheme = (RadioGroup) findViewById(R.id.rdoGTheme);

        // The stored theme is checked before the listener is attached, so restoring it does not
        // fire a save and a restart.
        rdoTheme.check((mPrefHelper.getTheme() == THEME_LIGHT) ? R.id.rdoLight : R.id.rdoDark);

        rdoTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The stored theme is compared first, so re-selecting the current theme does
                // nothing. For example, with THEME_LIGHT stored, tapping rdoDark gives checkedId
                // != rdoLight, so THEME_DARK is stored, widgets are redrawn and the app restarts.
                if (checkedId != ((mPrefHelper.getTheme() == THEME_DARK) ? R.id.rdoDark
                        : R.id.rdoLight)) {
                    mPrefHelper.setTheme((checkedId == R.id.rdoDark) ? THEME_DARK
                            : THEME_LIGHT);
                    updateWidget();
                    Analytics.setting(getApplicationContext(), "setting theme", (checkedId == R.id.rdoDark) ? "theme dark" : "theme light");
                    // Restarts only after the theme is stored and the widgets are redrawn, so the
                    // restarted screens read the new theme.
                    Util.restart(ActivitySettings.this);
                }
            }
        });

        RadioGroup rdoSound = (RadioGroup) findViewById(R.id.rdoGSound);

        // Only an exact SOUND_LONG shows as long. Any other stored value shows as short.
        rdoSound.check((mPrefHelper.getSound() == SOUND_LONG) ? R.id.rdoLong
                : R.id.rdoShort);

        // Uses the same guard as the theme group. For example, a stored value that is neither long
        // nor short shows rdoShort, so tapping short stores nothing and tapping long stores
        // SOUND_LONG.
        rdoSound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != ((mPrefHelper.getSound() == SOUND_LONG) ? R.id.rdoLong
                        : R.id.rdoShort)) {
                    mPrefHelper.setSound((checkedId == R.id.rdoLong) ? SOUND_LONG
                            : SOUND_SHORT);
                    Analytics.setting(getApplicationContext(), "setting sound option", (checkedId == R.id.rdoLong) ? "long" : "short");
                }
            }
        });

        CheckBox cbVibrate = (CheckBox) findViewById(R.id.cbVibrate);
        // The stored value is restored before the listener is attached, so opening the screen
        // neither rewrites the value nor logs a change.
        cbVibrate.setChecked(mPrefHelper.getVibrate());
        cbVibrate
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mPrefHelper.setVibrate(isChecked);
                        Analytics.setting(getApplicationContext(), "setting vibrate", (isChecked) ? "checked" : "unchecked");
                    }
                });

        CheckBox cbSmartRise = (CheckBox) findViewById(R.id.cbSmartRise);
        cbSmartRise.setChecked(mPrefHelper.isSmartRise());
        cbSmartRise
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mPrefHelper.setSmartRise(isChecked);
                        Analytics.setting(getApplicationContext(), "setting smart rise", (isChecked) ? "checked" : "unchecked");
                    }
                });

        TextView changeLanguage = (TextView) findViewById(R.id.text_language);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalePickerDialog.show(ActivitySettings.this, null);
            }
        });

        // These two buttons are attached last, after their initial setChecked calls, so the
        // restore does not trigger a save or a restart. The shared handler below keeps them
        // mutually exclusive.
        mRdoIcon.setOnCheckedChangeListener(this);
        mRdoImage.setOnCheckedChangeListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * overridePendingTransition comes right after finish so the exit uses the slide-down animation
     * instead of the default.
     */
    private void back() {
        if (isChange)
            setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(0, R.anim.translate_down);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking icon mode stores MODE_ICON, redraws widgets and restarts. The image button is then
        // unchecked by hand.
        if (buttonView.getId() == R.id.rdoIcon) {
            if (isChecked) {
                mPrefHelper.setGraphic(MODE_ICON);
                updateWidget();
                Analytics.setting(getApplicationContext(), "setting graphic mode", "icon mode");
                Util.restart(this);

                // Unchecking the image button re-enters this handler with isChecked false, which
                // neither branch acts on.
                mRdoImage.setChecked(false);
            }
        } else if (buttonView.getId() == R.id.rdoImage) {
            if (isChecked) {
                // Image mode needs the image pack or the full set
                if (BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_image_mode)) == BillingHelper.STATE_PURCHASED ||
                        BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_full_set)) == BillingHelper.STATE_PURCHASED) {
                    mPrefHelper.setGraphic(MODE_IMAGE);
                    mRdoIcon.setChecked(false);
                    updateWidget();
                    Analytics.setting(getApplicationContext(), "setting graphic mode", "image mode");
                    Util.restart(this);
                } else {
                    // Not purchased: stay in icon mode and open the purchase screen
                    mRdoIcon.setChecked(true);
                    startActivity(new Intent(this, ActivityPurChase.class));

                    mPrefHelper.setGraphic(MODE_ICON);
                    mRdoImage.setChecked(false);
                }
            }
        }
    }

    /**
     * Redraws only timers that are attached to widgets and not running. Each one is rebuilt with
     * genWidget and pushed by its widget id, and null entries are skipped. With an empty list,
     * AppWidgetManager is never fetched.
     */
    private void updateWidget() {
        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        ArrayList<Timer> timers = dbHelper.getAllNonRunningTimersAttachedToWidgets();
        if (!timers.isEmpty()) {
            AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
            for (int i = 0; i < timers.size(); i++) {
                Timer timer = timers.get(i);
                if (timer != null) {
                    awm.updateAppWidget(timer.getWidgetId(), timer.genWidget(getApplicationContext()));
                }
            }
        }
    }

}
