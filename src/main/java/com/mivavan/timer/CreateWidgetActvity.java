/*
 * Configuration screen for a new home-screen widget. It reads the widget ID from the launch extras
 * and builds a Timer with defaults: the sound from preferences plus a bundled icon and image. The
 * user sets the duration on a circular picker and can add a label, repeat, sound and picture.
 * mTimer collects every choice, including the results of the icon, image and sound pickers, which
 * onActivityResult tells apart by request code. On OK the duration is checked, the timer is
 * inserted, the widget ID is linked to it, the widget's views are pushed, and the widget ID is
 * returned with RESULT_OK.
 */
package com.mivavan.timer;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Analytics;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;
import com.mivavan.timer.view.CircularTimePicker;

public class CreateWidgetActvity extends BaseActivity implements View.OnClickListener {

    private EditText mLabel;
    private CircularTimePicker mTimePicker;
    private ImageButton  mRepeat;
    private Button mSound;

    private TextView mHour;
    private TextView mMin;
    private TextView mSec;

    private View mHourCon;

    /**
     * Stays 0 when the launch intent has no extras at all. With extras but no ID, it becomes
     * INVALID_APPWIDGET_ID.
     */
    private int mAppWidgetId;

    private Timer mTimer;

    /**
     * Request codes matched in onActivityResult. They only need to differ from one another.
     */
    private static final int REQUEST_PICK_ICON = 11, REQUEST_PICK_IMAGE = 12;
    private static final int REQUEST_PICK_SOUND = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        setContentView(R.layout.layout_create_widget);

        // create Timer instance to hold widget info to create
        mTimer = new Timer();
        // These defaults must be set before setupView, which reads the ringtone title and the icon
        // or image URI from mTimer.
        mTimer.setRingtone(PrefHelper.getInstance(getApplicationContext()).getSoundInfo());
        mTimer.setIcon(Shared.parseResourceToUri(getApplicationContext(), "ic_alarm_clock"));
        mTimer.setImageUri(Shared.parseResourceToUri(getApplicationContext(), "image_clock"));
        setupView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves mTimer and the views unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_SOUND) {
                // retrieve selected song
                mTimer.setRingtone((RingtoneInfo) data.getParcelableExtra(RingtoneInfo.INFO));
                // A picker result with no ringtone means silent, which is shown as the silent
                // label.
                if (mTimer.getRingtone() == null)
                    mSound.setText(getString(R.string.silent));
                else
                    mSound.setText(mTimer.getRingtone().getTitle());
            } else if (requestCode == REQUEST_PICK_ICON) {
                // The picked URI goes into mTimer and is shown on the picker straight away.
                mTimer.setIcon(data.getData());

                mTimePicker.setIconUri(mTimer.getIcon());
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                mTimer.setImageUri(data.getData());

                mTimePicker.setImageUri(mTimer.getImageUri());
            }
        }
    }

    private void setupView() {
        mLabel = (EditText) findViewById(R.id.edtLabel);
        mTimePicker = (CircularTimePicker) findViewById(R.id.timePicker);
        mRepeat = (ImageButton) findViewById(R.id.ibtRepeat);
        mSound = (Button) findViewById(R.id.btSound);

        //time
        mHour = (TextView) findViewById(R.id.tvHourEdit);
        mMin = (TextView) findViewById(R.id.tvMinEdit);
        mSec = (TextView) findViewById(R.id.tvSecEdit);
        mHourCon = findViewById(R.id.llHourEdit);

        // Every change on the picker redraws the hour, minute and second texts.
        mTimePicker.setTimeChangeListener(new CircularTimePicker.OnTimeChange() {
            @Override
            public void onChange(int h, int m, int s) {
                setTimeToTextView(h, m, s);
            }
        });
        // Only the picker for the current graphic mode is wired: icon mode chooses an icon, other
        // modes an image.
        if (PrefHelper.getInstance(getApplicationContext()).getGraphic() == Const.MODE_ICON) {
            mTimePicker.setIconUri(mTimer.getIcon());
            mTimePicker.setOnIconClick(new CircularTimePicker.OnIconClick() {
                @Override
                public void onClick() {
                    startActivityForResult(new Intent(getApplicationContext(), PickIconActivity.class), REQUEST_PICK_ICON);
                }
            });
        } else {
            mTimePicker.setImageUri(mTimer.getImageUri());
            mTimePicker.setOnIconClick(new CircularTimePicker.OnIconClick() {
                @Override
                public void onClick() {
                    startActivityForResult(new Intent(getApplicationContext(), PickImageActivity.class)
                            .setData(mTimer.getImageUri()), REQUEST_PICK_IMAGE);
                }
            });
        }

        mSound.setText(mTimer.getRingtone().getTitle());

        mRepeat.setOnClickListener(this);
        mSound.setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btOk).setOnClickListener(this);
    }

    private void setTimeToTextView(int h, int m, int s) {
        // All-zero time shows all three parts, including hour 0. Otherwise the hour part is hidden
        // when it is 0 and uses the one-digit format when it is shown. Minutes and seconds always
        // use the short format.
        if (h == 0 && m == 0 && s == 0) {
            mHourCon.setVisibility(View.VISIBLE);
            mHour.setText(String.format(
                    getString(R.string.time_content_short), h));
            mMin.setText(String.format(
                    getString(R.string.time_content_short),
                    m));
            mSec.setText(String.format(
                    getString(R.string.time_content_short),
                    s));
        } else {
            if (h == 0)
                mHourCon.setVisibility(View.GONE);
            else {
                mHourCon.setVisibility(View.VISIBLE);
                mHour.setText(String.format(
                        getString(R.string.time_content_1_digit), h));
            }
            mMin.setText(String.format(
                    getString(R.string.time_content_short),
                    m));
            mSec.setText(String.format(
                    getString(R.string.time_content_short),
                    s));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // getTime is in milliseconds. Anything under 15,000 (15 s) is rejected, so 10 s
                // shows the empty_time toast.
                if (mTimePicker.getTime() < 15000) {
                    Toast.makeText(getApplicationContext(),
                            R.string.empty_time, Toast.LENGTH_SHORT).show();
                } else if (mTimePicker.getTime() < DateUtils.MINUTE_IN_MILLIS
                        && mRepeat.isSelected()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.repeat_time_not_less_than_1_min,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mTimer.setLabel(mLabel.getText().toString().trim());
                    mTimer.setTime(mTimePicker.getTime());
                    mTimer.setRepeat(mRepeat.isSelected());
                    // The current time in milliseconds becomes the timer's type. createWidget
                    // stores it together with the widget ID.
                    mTimer.setType(System.currentTimeMillis());
                    mTimer.setGraphicMode(PrefHelper.getInstance(getApplicationContext()).getGraphic());
                    // add new record
                    int id = DbHelper.getInstance(getApplicationContext()).insert(mTimer);
                    mTimer.setID(id);
                    returnResult(mTimer);
                }
                break;
            case R.id.btSound:
                Intent intent = new Intent(getApplicationContext(),
                        PickSoundActivity.class);
                intent.putExtra(RingtoneInfo.INFO, mTimer.getRingtone());
                startActivityForResult(intent, REQUEST_PICK_SOUND);
                break;
            case R.id.ibtRepeat:
                // mTimer and the button's selected state are flipped together. The OK branch reads
                // the button state back.
                mTimer.setRepeat(!mTimer.isRepeat());
                mRepeat.setSelected(mTimer.isRepeat());
                break;
            // Returning RESULT_CANCELED from a widget configuration activity makes the launcher
            // drop the pending widget.
            case R.id.btCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void returnResult(Timer timer) {
        createWidget(timer);
        // The duration is sent in seconds. For example, 90,000 ms becomes 90, which is formatted
        // as 01:30.
        Analytics.sendEvent(getApplicationContext(), "Widget", "create_widget", "duration : " + DateUtils.formatElapsedTime(timer.getTime() / 1000));
        // Return the result to the launcher
        Intent resultValue = new Intent();
        // The widget configuration result must carry the same widget ID the launcher passed in.
        resultValue.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Records the link between the widget ID and the timer's type and graphic mode first, then
     * pushes the views built by genWidget to that widget ID.
     */
    private void createWidget(Timer timer) {
        // update record in db
        DbHelper.getInstance(getApplicationContext()).insertWidgetId(mAppWidgetId,
                timer.getType(), timer.getGraphicMode());

        // Push widget update to surface
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(mAppWidgetId,
                timer.genWidget(getApplicationContext()));
    }
}
