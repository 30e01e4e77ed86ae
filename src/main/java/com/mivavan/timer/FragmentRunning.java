/*
 * Shows one running timer: its label, its picture, a countdown split into single-digit views, a
 * progress ring, and buttons that shift the remaining time by one or five minutes or stop the
 * timer. The fragment registers itself as a lifecycle handler with the activity's SecTicker,
 * either in onAttach or when the bind-complete broadcast arrives. The ticker's onUpdate and
 * onExpired callbacks then redraw the digits and the progress through setTime and
 * setTimeToTextView. The maps keyed by timer ID hold the views that setupView builds, so updates
 * for IDs not found in them are ignored. On stop, the fragment removes its timer from the
 * activity's running list and refreshes the pager.
 */
package com.mivavan.timer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.view.TimerViewRun;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class FragmentRunning extends Fragment implements Const, SecTicker.TimerLifeCycleHandler {
    /**
     * Progress ring per timer ID. In this code only mTimer's ID is ever put, in setupView, so
     * lookups for other IDs return null.
     */
    private HashMap<Integer, TimerViewRun> mProgressViews = new HashMap<Integer, TimerViewRun>();
    /**
     * Digit container per timer ID. setTimeToTextView finds the hour, minute and second views
     * inside it.
     */
    private HashMap<Integer, LinearLayout> mHashMapTimeRun = new HashMap<Integer, LinearLayout>();
    private HashMap<Integer, Float> mHashMapProgress = new HashMap<Integer, Float>();
    private HashMap<Integer, Boolean> mHashMapVisble = new HashMap<Integer, Boolean>();

    /**
     * The timer this page shows. It is set through setTimer or read from the arguments in
     * onCreate, and onStoped compares it with equals.
     */
    public Timer mTimer;

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer timer) {
        mTimer = timer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTimer may have supplied the timer before creation. Otherwise the arguments must carry
        // it under EXTRAS_TIMER.
        if (mTimer == null) {
            mTimer = getArguments().getParcelable(EXTRAS_TIMER);
        }
        // The receiver registered here is unregistered in onDetach. A registration failure is
        // swallowed, which leaves binding to onAttach alone.
        registerReceiverBindService();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration happens only if the ticker is already bound. Otherwise it waits for the
        // ACTION_BIND_SERVICE_COMPLETE broadcast.
        if (((ActivityMain) getActivity()).mSecTicker != null)
            ((ActivityMain) getActivity()).mSecTicker.registerTimerLifeCycleHandler(this, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any failure while unregistering is swallowed. A ticker that was never bound has no
        // handler to drop, and the receiver is unregistered all the same.
        try {
            if (((ActivityMain) getActivity()).mSecTicker != null)
                ((ActivityMain) getActivity()).mSecTicker.unregisterTimerLifeCycleHandler(this, null);
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Throwable e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_running, null);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        TextView textLabel;
        LinearLayout linearAction;
        Button btnSubFive;
        Button btnSubOne;
        Button btnAddFive;
        Button btnAddOne;
        Button btnStop;
        Button btnStopOnly;
        LinearLayout linearStopOnly;
        TimerViewRun progressBar;
        LinearLayout linearTimeRun;
        textLabel = (TextView) view.findViewById(R.id.label);
        linearAction = (LinearLayout) view.findViewById(R.id.action);
        btnSubFive = (Button) view.findViewById(R.id.btnSubFive);
        btnSubOne = (Button) view.findViewById(R.id.btnSubOne);
        btnAddFive = (Button) view.findViewById(R.id.btnAddFive);
        btnAddOne = (Button) view.findViewById(R.id.btnAddOne);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnStopOnly = (Button) view.findViewById(R.id.btnStopOnly);
        linearStopOnly = (LinearLayout) view.findViewById(R.id.linearStopOnly);
        progressBar = (TimerViewRun) view.findViewById(R.id.progress);
        linearTimeRun = (LinearLayout) view.findViewById(R.id.linearTime);

        textLabel.setText(mTimer.getLabel());
        // Icon mode draws the timer's icon. Any other value draws its image URI.
        if (PrefHelper.getInstance(getActivity()).getGraphic() == MODE_ICON) {
            progressBar.setIconUri(mTimer.getIcon());
        } else {
            progressBar.setImageUri(mTimer.getImageUri());
        }
        // A repeating timer shows only the stop-only row. A one-shot timer shows the row with the
        // time adjust buttons and stop.
        progressBar.setRepeat(mTimer.isRepeat());
        if (mTimer.isRepeat()) {
            linearStopOnly.setVisibility(View.VISIBLE);
            linearAction.setVisibility(View.GONE);
        } else {
            linearStopOnly.setVisibility(View.GONE);
            linearAction.setVisibility(View.VISIBLE);
        }
        // The maps must be filled before setTime, which dereferences the mProgressViews entry and
        // reads the time container from mHashMapTimeRun.
        mProgressViews.put(mTimer.getID(), progressBar);
        mHashMapProgress.put(mTimer.getID(), getCurrentProgress(mTimer));
        mHashMapVisble.put(mTimer.getID(), true);
        mHashMapTimeRun.put(mTimer.getID(), linearTimeRun);
        setTime(mTimer);

        // Each adjust button passes a millisecond delta to the ticker: 300000 is five minutes and
        // 60000 is one. It then recomputes the stored progress from the changed timer.
        btnSubFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).mSecTicker.changeTimerTime(mTimer, -300000L);
                mHashMapProgress.put(mTimer.getID(), getCurrentProgress(mTimer));
            }
        });
        btnSubOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).mSecTicker.changeTimerTime(mTimer, -60000L);
                mHashMapProgress.put(mTimer.getID(), getCurrentProgress(mTimer));

            }
        });
        btnAddFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).mSecTicker.changeTimerTime(mTimer, 300000L);
                mHashMapProgress.put(mTimer.getID(), getCurrentProgress(mTimer));

            }
        });
        btnAddOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).mSecTicker.changeTimerTime(mTimer, 60000L);
                mHashMapProgress.put(mTimer.getID(), getCurrentProgress(mTimer));

            }
        });
        // Both stop buttons go through the activity's stopTimer. Removing the page is left to the
        // onStoped callback.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).stopTimer(mTimer);
            }
        });
        btnStopOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).stopTimer(mTimer);
            }
        });
    }

    /**
     * Returns the share of the whole span already run, chosen by whether snooze and delta time are
     * set. For a plain timer, time 60000 with 15000 elapsed gives 0.25. With snooze 30000 and
     * 15000 into the snooze, the result is 60000/90000 + 15000/90000 ≈ 0.833, since the full time
     * counts as done. The result is not clamped to 1.
     */
    private float getCurrentProgress(Timer timer) {
        float progress = 0;
        long elapsed;
        if (timer.getSnooze() > 0 && timer.getDeltaTime() == 0) {
            elapsed = System.currentTimeMillis() - timer.getSnoozeStartTime();
            float done = (1f / (timer.getSnooze() + timer.getTime()) * timer.getTime());
            progress = done + (1f / (timer.getSnooze() + timer.getTime()) * elapsed);
        } else if (timer.getSnooze() > 0 && timer.getDeltaTime() > 0) {
            // Both segments are measured to now and summed: the time since the snooze started plus
            // the time since the delta started.
            elapsed = (System.currentTimeMillis() - timer.getSnoozeStartTime())
                    + (System.currentTimeMillis() - timer.getDeltaStartTime());
            float done = (1f / (timer.getSnooze() + timer.getTime() + timer.getDeltaTime()) * timer.getTime());
            progress = done + (1f / (timer.getSnooze() + timer.getTime() + timer.getDeltaTime()) * elapsed);
        } else if (timer.getSnooze() == 0 && timer.getDeltaTime() > 0) {
            elapsed = System.currentTimeMillis() - timer.getDeltaStartTime();
            float done = (1f / (timer.getDeltaTime() + timer.getTime()) * timer.getTime());
            progress = done + (1f / (timer.getDeltaTime() + timer.getTime()) * elapsed);
        } else {
            elapsed = System.currentTimeMillis() - timer.getStartTime();
            progress = 1f / timer.getTime() * elapsed;
        }
        return progress;
    }

    private void setTime(Timer timer) {
        // The remaining time is cut to whole seconds before splitting. For example, 3725400 ms
        // gives 3725 s, which is 1 h, 2 min and 5 s.
        int time = Math.round(timer.getLeftTime() / 1000);
        int hour = time / 3600;
        int min = time % 3600 / 60;
        int sec = time % 60;
        setTimeToTextView(timer, hour, min, sec);
        int sumtime = (int) (timer.getSumTime() / 1000);
        // Progress is the share of the total already used, in seconds. With a total of 7200 s and
        // 3725 s left, (7200 - 3725) / 7200 ≈ 0.483.
        float progress = (sumtime - time) * 1.0f / sumtime;
        mProgressViews.get(timer.getID()).setProgress(progress);
    }

    private void setTimeToTextView(Timer timer, int hour, int min, int sec) {
        LinearLayout linearTimeRun = mHashMapTimeRun.get(timer.getID());
        TextView textHour1 = null;
        TextView textHour2 = null;
        TextView textMin1 = null;
        TextView textMin2 = null;
        TextView textSec1 = null;
        TextView textSec2 = null;
        if (linearTimeRun != null) {
            textHour1 = (TextView) linearTimeRun.findViewById(R.id.tvHour1);
            textHour2 = (TextView) linearTimeRun.findViewById(R.id.tvHour2);
            textMin1 = (TextView) linearTimeRun.findViewById(R.id.tvMin1);
            textMin2 = (TextView) linearTimeRun.findViewById(R.id.tvMin2);
            textSec1 = (TextView) linearTimeRun.findViewById(R.id.tvSec1);
            textSec2 = (TextView) linearTimeRun.findViewById(R.id.tvSec2);
            View textHourCont = linearTimeRun.findViewById(R.id.llHour);
            // At zero, every digit view is forced visible because earlier ticks may have hidden
            // the hour container or its first digit. Here the texts are set directly, without the
            // slide animation.
            if (hour == 0 && min == 0 && sec == 0) {
                textHourCont.setVisibility(View.VISIBLE);
                textHour1.setVisibility(View.VISIBLE);
                textHour1.setText("0");
                textHour2.setVisibility(View.VISIBLE);
                textHour2.setText("0");
                textMin1.setText("0");
                textMin2.setVisibility(View.VISIBLE);
                textMin2.setText("0");
                textSec1.setText("0");
                textSec2.setVisibility(View.VISIBLE);
                textSec2.setText("0");
            } else {
                // Hours are hidden when zero. The a digit is hidden below ten hours, so 5 hours
                // shows "5" rather than "05".
                if (hour == 0) {
                    textHourCont.setVisibility(View.GONE);
                } else {
                    textHourCont.setVisibility(View.VISIBLE);
                    int tens = hour / 10;
                    int ones = hour % 10;
                    if (tens <= 0) {
                        textHour1.setVisibility(View.GONE);
                    } else {
                        textHour1.setVisibility(View.VISIBLE);
                        setTextToTextView(textHour1, tens + "");
                    }
                    setTextToTextView(textHour2, ones + "");
                }
                // Minutes and seconds always show two digits. For example, 5 minutes shows as "0"
                // and "5".
                setTextToTextView(textMin1, min / 10 + "");
                setTextToTextView(textMin2, min % 10 + "");
                setTextToTextView(textSec1, sec / 10 + "");
                setTextToTextView(textSec2, sec % 10 + "");
            }
        }
    }

    /**
     * Text changes only when the new digit differs from the shown one, so each tick animates only
     * the digits that changed. Null views and empty strings are ignored.
     */
    private void setTextToTextView(TextView tv, String str) {
        if (tv != null && !TextUtils.isEmpty(str)) {
            String oldStr = tv.getText().toString();
            if (!str.equals(oldStr)) {
                tv.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.translate_up));
                tv.setText(str);
            }
        }
    }

    public void updateRunning(Timer timer) {
        // An update is drawn only if this fragment built views for the ID and the ID is its own
        // timer's.
        if (mHashMapTimeRun.get(timer.getID()) != null && mProgressViews.get(timer.getID()) != null) {
            if (timer.getID() == mTimer.getID()) {
                setTime(timer);
                if (timer.isRepeat()) {
                    // The loop number is the count of whole periods since start, plus one. For
                    // example, a timer started 150000 ms ago with time 60000 has run 2 loops, so
                    // it shows loop 3.
                    int loops = (int) ((System.currentTimeMillis() - timer.getStartTime()) / timer.getTime());
                    mProgressViews.get(timer.getID()).setLoopCount(loops + 1);
                }
            }
        }
    }

    /**
     * For a repeating timer, the display is recomputed from the position inside the current loop
     * rather than pinned at the end. For example, with time 60000, delta 0 and 150000 ms since
     * start, the timer is 30000 into the loop, so 30 s remain, progress is 0.5 and loop 3 is
     * shown.
     */
    public void expiredRunning(Timer timer) {
        if (timer.isRepeat()) {
            TimerViewRun view = mProgressViews.get(timer.getID());
            if (view != null) {
		long countTime = System.currentTimeMillis() - timer.getStartTime();
                long time = timer.getTime() + timer.getDeltaTime()- countTime % (timer.getTime());
                int hour = (int) (time / 1000 / 3600);
                int min = (int) (time / 1000 % 3600 / 60);
                int sec = (int) (time / 1000 % 60);
                // The share of the current loop that is done.
                view.setProgress((countTime % timer.getTime())*1.0f/(timer.getTime()+timer.getDeltaTime()));
                 int loopcount = (int) ((System.currentTimeMillis() - timer.getStartTime()) / timer.getTime());
                   view.setLoopCount(loopcount + 1);
                setTimeToTextView(timer, hour, min, sec);
            }
        } else if (mProgressViews.get(timer.getID()) != null) {
            // A one-shot timer is pinned at full progress with 00:00:00.
            mProgressViews.get(timer.getID()).setProgress(1f);
            setTimeToTextView(timer, 0, 0, 0);
        }
    }

    @Override
    public void onStarted(Timer timer) {
    }

    @Override
    public void onStoped(Timer timer) {
        // The fragment acts only when the stopped timer is its own. Other fragments receiving the
        // same callback ignore it.
        if (mTimer.equals(timer)) {
            int index = ((ActivityMain) getActivity()).mArrTimerRunning.indexOf(timer);
            if (index >= 0) {
                ActivityMain mainActivity = (ActivityMain) getActivity();
                mainActivity.mArrTimerRunning.remove(timer);
                // The fragment list is offset by one from the running list, so running index i
                // maps to fragment i + 1. Removal is skipped when i + 1 would be past the last
                // fragment.
                if (index < mainActivity.mArrFragments.size() - 1) {
                    mainActivity.removeFragment(index + 1);
                }
                // Both the icon indicator and the pager adapter are notified, so the removed page
                // disappears from both.
                mainActivity.mIconPageIndicator.notifyDataSetChanged();
                mainActivity.mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onExpired(Timer timer) {
        expiredRunning(timer);
    }

    @Override
    public void onUpdate(Timer timer) {
        updateRunning(timer);
    }

    private void registerReceiverBindService() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_BIND_SERVICE_COMPLETE);
            intentFilter.addAction(ACTION_SEND_TIMER_ADD_TIME);
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    /**
     * Only the bind-complete action is acted on. It registers this fragment with the ticker once
     * binding finishes, for the case where onAttach ran before the ticker existed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_BIND_SERVICE_COMPLETE)) {
                if (((ActivityMain) getActivity()).mSecTicker != null)
                    ((ActivityMain) getActivity()).mSecTicker.registerTimerLifeCycleHandler(FragmentRunning.this, null);
            }
        }
    };

}
