/*
 * Shows one row for each expired timer on a screen that wakes the device and appears over the lock
 * screen. Each row rings and vibrates, and the user can snooze it, dismiss it, swipe it away, or
 * clear all rows with a 3-second undo. The activity binds to the SecTicker service in onStart. The
 * service reports expiries through mTimerHandler, which adds rows, and stops through onStoped,
 * which removes them; its ticks go through mTickHandler, which refreshes the rows. mTimers and
 * mInfos hold the live rows, and NotiInfo schedules each row's rings on one shared MediaPlayer and
 * Vibrator. Stream volumes read in onCreate are written back when sound stops, and the activity
 * finishes once its layout has no rows.
 */
package com.mivavan.timer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.service.SecTicker.SecTickerBinder;
import com.mivavan.timer.service.SecTicker.TimerLifeCycleHandler;
import com.mivavan.timer.util.Analytics;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.view.TimeOffItemNotRepeatView;
import com.mivavan.timer.view.TimeOffItemNotRepeatView.OnButtonClickListener;
import com.mivavan.timer.view.TimeOffItemRepeatView;
import com.mivavan.timer.view.TimeOffItemRepeatView.OnRepeatButtonClickListener;
import com.mivavan.timer.view.TimeOffItemView;
import com.mivavan.timer.view.TimeOffItemView.DismissCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeOffActivity extends BaseActivity implements Const {

  /**
   * The service calls this on each tick while it is registered; here it refreshes the countdown
   * text of every live row.
   */
  public interface OnTimeOffActivityTick {

    public void onTick();
  }

  /**
   * Timing for non-repeat timers: a new ring starts every TIME_REST + TIME_PLAY = 780000 ms (13
   * min), and each ring lasts TIME_PLAY (180000 ms) scaled by the sound setting.
   */
  private static final long TIME_REST = 600000;
  private static final long TIME_PLAY = 180000;
  /**
   * Base ring length for repeat timers, 30000 ms, scaled by the sound setting in NotiInfo and
   * playRingtone.
   */
  private static final long TIME_PLAY_OF_REPEAT = 30000;

  int dot = 200;      // Length of a Morse Code "dot" in milliseconds
  int dash = 500;     // Length of a Morse Code "dash" in milliseconds
  /**
   * Passed to Vibrator.vibrate with repeat index 0, so the off/on sequence, which starts with a
   * zero delay, loops until mVibrator.cancel().
   */
  private long[] mVibratePattern = {0, dot, dot, dot, dash, dash, dash, dot, dot, dot, 1000};

  private SecTicker mSecTicker;
  private LinearLayout mLayout;
  /**
   * Lookups depend on Timer's equals and hashCode; mTimers keeps the row order and mInfos the ring
   * schedule and view of each row.
   */
  private HashMap<Timer, NotiInfo> mInfos = new HashMap<Timer, NotiInfo>();
  private ArrayList<Timer> mTimers = new ArrayList<Timer>();
  /**
   * Rows moved aside by Clear all, kept so Undo can restore them until cdFinishAct fires.
   */
  private HashMap<Timer, NotiInfo> mDelInfos = new HashMap<Timer, NotiInfo>();
  private ArrayList<Timer> mDelTimers = new ArrayList<Timer>();
  private CountDownTimer cdFinishAct;

  private AudioManager mAudioManager;
  private Vibrator mVibrator;
  /**
   * Max and current volumes are read once in onCreate; the current ones are written back after
   * each sound, so volume changes made while this screen is open are overwritten.
   */
  private int maxAlarmVol, maxRingerVol, maxMusicVol, maxNotificationVol;
  private int curAlarmVol, curRingerVol, curMusicVol, curNotificationVol;
  private CountDownTimer cdSmartRise;
  /**
   * Step counter of the smart-rise ramp, reset to 1 whenever the ramp ends or stopEffect runs.
   */
  private int smartRiseCount = 1;

  /**
   * Timer last passed to playRingtone; a NotiInfo silences the shared player only when its own
   * timer is this one, so one row's schedule does not cut off another row's sound.
   */
  private Timer currentPlay;

  /**
   * Stops a second ring during a ramp from restarting it at a low volume.
   */
  private boolean smartRiseStarted = false;

  private PrefHelper mPrefHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MyConfig.setThemeTimeOff(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_time_off);

    mPrefHelper = PrefHelper.getInstance(getApplicationContext());
    mLayout = (LinearLayout) findViewById(R.id.llContainer);
    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    findViewById(R.id.ibtClear).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear all first silences everything, then moves every live row into the deleted
        // collections, hiding its view and cancelling its ring schedule; the views stay in mLayout
        // so Undo can show them again.
        stopEffect();
        findViewById(R.id.llUndo).setVisibility(View.VISIBLE);
        v.setVisibility(View.GONE);
        for (Timer timer : mTimers) {
          mDelTimers.add(timer);
          NotiInfo info = mInfos.get(timer);
          mDelInfos.put(timer, info);
          if (info != null) {
            info.getView().setVisibility(View.GONE);
            info.cancel();
          }
        }
        mTimers.clear();
        mInfos.clear();

        ((TextView) findViewById(R.id.tvDismissCount)).setText(getResources().getQuantityString(
            R.plurals.dismissed_count, mDelTimers.size(), mDelTimers.size()));
        // The plural string is filled with the number of rows in mDelTimers; after 3 s cdFinishAct
        // makes the clear final.
        cdFinishAct.start();
      }
    });

    findViewById(R.id.btUndo).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Undo within the 3 s: cancelling cdFinishAct leaves the service timers running and the
        // views in place, and the rows move back into the live collections. Their ring schedules,
        // cancelled by Clear, are not restarted here.
        cdFinishAct.cancel();
        findViewById(R.id.llUndo).setVisibility(View.GONE);
        findViewById(R.id.ibtClear).setVisibility(View.VISIBLE);
        for (Timer key : mDelTimers) {
          NotiInfo info = mDelInfos.get(key);
          if (info != null) {
            info.getView().setVisibility(View.VISIBLE);
          }
        }
        mTimers.addAll(mDelTimers);
        mInfos.putAll(mDelInfos);
        mDelInfos.clear();
        mDelTimers.clear();
      }
    });

    maxAlarmVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    maxRingerVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    maxMusicVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    maxNotificationVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    curAlarmVol = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    curMusicVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    curRingerVol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
    curNotificationVol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

    // Smart-rise ramp of 14 s that ticks about once a second; each tick sets all four streams to
    // smartRiseCount / SMART_RISE_DURATION of their maxima, and onFinish sets them to full volume.
    cdSmartRise = new CountDownTimer(14000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        smartRiseCount++;
        float rate = smartRiseCount * 1.0f / SMART_RISE_DURATION;
        changeVolume(rate);
      }

      @Override
      public void onFinish() {
        changeVolume(1.0f);
        // Reset so that the next ring can start a new ramp.
        smartRiseCount = 1;
        smartRiseStarted = false;
      }
    };

    // Fires once, 3 s after Clear all; onTick does nothing because the interval equals the total
    // length.
    cdFinishAct = new CountDownTimer(3000L, 3000L) {
      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {

        // Makes the clear final: non-repeat timers are stopped in the service, repeat ones keep
        // running, and the hidden rows are removed from the layout.
        for (Timer key : mDelTimers) {
          if (!key.isRepeat()) {
            mSecTicker.stopTimer(key);
          }
          NotiInfo info = mDelInfos.get(key);
          if (info != null) {
            mLayout.removeView(info.getView());
          }
        }
        findViewById(R.id.llUndo).setVisibility(View.GONE);
        // The activity stays open only if rows were added after the clear.
        if (mLayout.getChildCount() == 0) {
          finish();
        }
      }
    };
  }

  @Override
  protected void onStart() {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if needed; the callbacks are registered in mConnection
    // once it connects.
    bindService(new Intent(TimeOffActivity.this, SecTicker.class), mConnection,
        Context.BIND_AUTO_CREATE);
    Analytics.start(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The window flags are applied again on every resume.
    addFlagToWindow();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving within the 3 s of Clear all ends those rows now, while the service is still bound.
    if (findViewById(R.id.llUndo).getVisibility() == View.VISIBLE) {
      cdFinishAct.cancel();
      cdFinishAct.onFinish();
    }
    // Unregistering before the reference is dropped stops the service from calling into a stopped
    // activity; passing null clears the tick handler.
    if (mSecTicker != null) {
      mSecTicker.registerOnTimeOffActivityTick(null);
      mSecTicker.unregisterTimerLifeCycleHandler(mTimerHandler, null);
      mSecTicker = null;
    }
    // Sound and vibration end whenever the screen stops being visible.
    stopEffect();
    if (mConnection != null) {
      unbindService(mConnection);
    }
    Analytics.stop(this);
  }

  @Override
  protected void onDestroy() {
    // Cancels the pending ring schedules of live rows so that no CountDownTimer fires into a
    // destroyed activity.
    for (Timer key : mTimers) {
      NotiInfo info = mInfos.get(key);
      if (info != null) {
        info.cancel();
      }
    }
    if (cdSmartRise != null)
      cdSmartRise.cancel();
    // Restores the volumes captured in onCreate even if no sound was playing.
    revivePreviousVolumes();
    try {
      if (mMediaPlayer != null) {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
      // This sits inside the try with the release, so a failure here is only logged and
      // super.onDestroy still runs.
      mVibrator.cancel();
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder hands back the service instance, which is then called directly; the two
      // handlers are registered only once it is connected.
      mSecTicker = ((SecTickerBinder) binder).getService();
      mSecTicker.registerOnTimeOffActivityTick(mTickHandler);
      mSecTicker.registerTimerLifeCycleHandler(mTimerHandler, null);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
  };

  /**
   * Refreshes only rows that are live; rows hidden by Clear all are no longer in mTimers.
   */
  private OnTimeOffActivityTick mTickHandler = new OnTimeOffActivityTick() {
    @Override
    public void onTick() {
      for (Timer timer : mTimers) {
        NotiInfo notiInfo = mInfos.get(timer);
        if (notiInfo != null) {
          notiInfo.refresh();
        }
      }
    }
  };

  /**
   * Only expiry and stop events are handled: an expiry adds or re-rings a row, and a stop removes
   * the matching row.
   */
  private TimerLifeCycleHandler mTimerHandler = new TimerLifeCycleHandler() {
    @Override
    public void onUpdate(Timer timer) {

    }

    @Override
    public void onStarted(Timer timer) {

    }

    @Override
    public void onExpired(Timer timer) {
      addView(timer);
    }

    @Override
    public void onStoped(Timer timer) {
      removeItemView(timer);
    }
  };

  /**
   * Sets the alarm, music, ring and notification streams to the given fraction of each maximum,
   * truncated: a maximum of 7 at rate 0.5 gives 3. All four streams are set whatever the
   * ringtone's stream type, and flag 0 shows no volume UI.
   */
  private void changeVolume(float rate) {
    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) (maxAlarmVol * rate), 0);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxMusicVol * rate), 0);
    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, (int) (maxRingerVol * rate), 0);
    mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
        (int) (maxNotificationVol * rate), 0);
  }

  private void revivePreviousVolumes() {
    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, curAlarmVol, 0);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curMusicVol, 0);
    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, curRingerVol, 0);
    mAudioManager
        .setStreamVolume(AudioManager.STREAM_NOTIFICATION, curNotificationVol, 0);
  }

  @Override
  public void onBackPressed() {
    // Back stops non-repeat timers in the service, while repeat timers keep running and can expire
    // here again.
    synchronized (mTimers) {
      // A copy: stopTimer removes the row, and with it the timer from mTimers.
      for (Timer key : new ArrayList<Timer>(mTimers)) {
        if (!key.isRepeat()) {
          mSecTicker.stopTimer(key);
        }
      }
    }
    super.onBackPressed();
  }

  /**
   * Runs when the user leaves the screen, for example with Home; it stops timers the same way as
   * Back and then closes the activity.
   */
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    synchronized (mTimers) {
      // A copy: stopTimer removes the row, and with it the timer from mTimers.
      for (Timer key : new ArrayList<Timer>(mTimers)) {
        if (!key.isRepeat()) {
          mSecTicker.stopTimer(key);
        }
      }
    }
    finish();
  }

  private void addFlagToWindow() {
    // Lets the screen appear over the keyguard, wake the display and stay on while rows ring.
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
  }

  private void addView(Timer timer) {
    // A timer that is already shown expires again: a repeat timer is dismissed in the service and
    // rung again with its existing row, and a non-repeat one is ignored.
    if (mTimers.contains(timer)) {
      if (timer.isRepeat()) {
        mSecTicker.dismissTimer(timer);
        NotiInfo info = mInfos.get(timer);
        if (info != null) {
          info.startNotifying();
        }
      }

    } else {
      // For a new row, NotiInfo builds the view, which also dismisses or removes the timer in the
      // service; ringing starts, then the view is appended.
      mTimers.add(timer);
      NotiInfo info = new NotiInfo(timer);
      mInfos.put(timer, info);
      info.startNotifying();
      mLayout.addView(info.getView());
    }
  }

  /**
   * These broadcasts carry the Timer as an extra, plus the added time in milliseconds.
   */
  private void sendBroadcastTimerWithData(Timer timer, String action, long time) {
    Intent i = new Intent();
    i.setAction(action);
    i.putExtra(EXTRAS_TIMER, timer);
    i.putExtra(EXTRAS_TIME_ADD, time);
    sendBroadcast(i);
  }

  private void sendBroadcastTimer(Timer timer, String action) {
    Intent i = new Intent();
    i.setAction(action);
    i.putExtra(EXTRAS_TIMER, timer);
    sendBroadcast(i);
  }

  /**
   * The toast's minutes are millis / 60000 truncated: 300000 gives 5, used both as the plural
   * count and as the number shown.
   */
  private void snooze(Timer timer, long millis) {
    mSecTicker.snooze(timer, millis);
    Toast.makeText(
        getApplicationContext(),
        getResources().getQuantityString(R.plurals.snooze_content, (int) (millis / 60000),
            (int) (millis / 60000)), Toast.LENGTH_LONG).show();
    removeItemView(timer);
  }

  private void removeItemView(Timer timer) {
    // Guard for callbacks that arrive without a timer or after the fields are gone.
    if (timer == null || mTimers == null || mInfos == null || mLayout == null) {
      return;
    }
    mTimers.remove(timer);
    NotiInfo info = mInfos.get(timer);
    // No info means the row was cleared, since Clear all empties mInfos, while its hidden view is
    // still in the layout. The row is found by comparing each child's timer and removing the first
    // match, and the cast requires every child to be a TimeOffItemView.
    if (info == null) {
      for (int i = 0; i < mLayout.getChildCount(); i++) {
        if (timer.equals(((TimeOffItemView) mLayout.getChildAt(i)).getTimer())) {
          mLayout.removeViewAt(i);
          break;
        }
      }
    } else {
      mLayout.removeView(info.getView());
      info.cancel();
    }
    mInfos.remove(timer);
    // Sound stops only when the removed row is the one playing.
    if (timer.equals(currentPlay)) {
      stopEffect();
    }
    // With the last row gone, the screen closes.
    if (mLayout.getChildCount() == 0) {
      finish();
    }
  }

  /**
   * Ring schedule and view of one row. For a non-repeat timer, startNotifying rings at once, and
   * _startPlayer rings again every 13 min while _count tracks the rings. _startStopPlayerTimer
   * ends the first ring after the play duration, and _stopPlayer then ends each later ring 13 min
   * after the previous end. Because _count halts both chains at 3, rings start at 0, 13 and 26
   * min. A repeat timer rings only once, for its duration.
   */
  private class NotiInfo {

    private CountDownTimer _startPlayer;
    private CountDownTimer _stopPlayer;
    private CountDownTimer _startStopPlayerTimer;
    private Timer _timer;
    private TimeOffItemView _view;
    private int _count = 1;

    public NotiInfo(Timer timer) {
      _timer = timer;
      _stopPlayer = new CountDownTimer(TIME_REST + TIME_PLAY, TIME_REST + TIME_PLAY) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          // Stops the sound only if this row's timer is the one sounding.
          if (currentPlay.equals(_timer)) {
            stopEffect();
          }
          if (_count < 3 && !_timer.isRepeat()) {
            _stopPlayer.start();
          }
        }
      };

      _startPlayer = new CountDownTimer(TIME_REST + TIME_PLAY, TIME_REST + TIME_PLAY) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          _count++;
          playRingtone(_timer);
          if (_count < 3 && !_timer.isRepeat()) {
            _startPlayer.start();
          }
        }
      };

      long duration = -1;
      if (timer.isRepeat()) {
        // getSound scales the base length: repeat rows use 30000 ms, raised from the short setting
        // to medium, and non-repeat rows use 180000 ms.
        float sound = mPrefHelper.getSound();
        // the shortest sound setting is played for half of the repeat play time
        if (sound == SOUND_SHORT) {
          sound = SOUND_MEDIUM;
        }
        duration = (long) (sound * TIME_PLAY_OF_REPEAT);
      } else {
        duration = (long) (TIME_PLAY * mPrefHelper.getSound());
      }

      // Only onFinish does any work; the tick interval is unused.
      _startStopPlayerTimer = new CountDownTimer(duration, TIME_PLAY) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

          if (TimeOffActivity.this.currentPlay.equals(_timer)) {
            stopEffect();
          }
          // For non-repeat rows, _stopPlayer takes over ending the later rings; repeat rows end
          // here.
          if (!_timer.isRepeat()) {
            _stopPlayer.start();
          }
        }
      };
      // genItemView needs a connected mSecTicker, because it dismisses or removes the timer in the
      // service.
      _view = genItemView(timer);

    }

    public void startNotifying() {
      // The end timer starts before playback, so the ring length is measured from this moment.
      _startStopPlayerTimer.start();
      playRingtone(_timer);
      if (!_timer.isRepeat()) {
        _startPlayer.start();
      }
    }

    /**
     * Cancels all three timers so that no later ring starts or ends for this row.
     */
    public void cancel() {
      _startPlayer.cancel();
      _stopPlayer.cancel();
      _startStopPlayerTimer.cancel();
    }

    public void refresh() {
      _view.refresh();
    }

    public TimeOffItemView getView() {
      return _view;
    }
  }

  /**
   * Rings one timer on the shared player, replacing whatever was playing, and points currentPlay
   * at that timer.
   */
  private void playRingtone(Timer timer) {
    currentPlay = timer;
    RingtoneInfo info = timer.getRingtone();
    boolean soundPlayable = true;
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
    }
    // One MediaPlayer serves the whole activity; it is created on first use and reset for each
    // ring.
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
    }

    // With no URI, or if loading fails, only vibration runs because soundPlayable is false.
    if (info == null || info.getUri() == null) {
      soundPlayable = false;
    } else {
      try {
        Uri alert = info.getUri();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(getApplicationContext(), alert);
        mMediaPlayer.setAudioStreamType(info.getStreamType());
        // prepare runs synchronously, so the clip duration read below is known.
        mMediaPlayer.prepare();
      } catch (Exception e) {
        soundPlayable = false;
        e.printStackTrace();
      }
    }

    // Non-repeat rings loop until the NotiInfo schedule stops them.
    if (!timer.isRepeat()) {
      mMediaPlayer.setLooping(true);
    } else {
      long duration = mMediaPlayer.getDuration();
      // for the full and half sound settings, loop only within the expected play time
      if (mPrefHelper.getSound() == SOUND_LONG || mPrefHelper.getSound() == SOUND_MEDIUM) {
        // A 2000 ms margin: with SOUND_LONG a clip under 28000 ms loops; a longer clip plays once
        // and is cut at 30 s.
        long expectedDuration = (long) (TIME_PLAY_OF_REPEAT * mPrefHelper.getSound()) - 2000;
        if (duration < expectedDuration) {
          mMediaPlayer.setLooping(true);
        } else {
          mMediaPlayer.setLooping(false);
        }
      } else {
        // Other sound settings play the clip once; a clip under 15000 ms also ends the vibration
        // when it completes, so the shaking lasts no longer than the sound.
        mMediaPlayer.setLooping(false);
        if (duration < 15000) {
          mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              mVibrator.cancel();
            }
          });
        }
      }
    }
    // Vibration follows its preference even when the sound could not be loaded.
    startEffect(soundPlayable);
    if (soundPlayable) {
      // The ramp applies to non-repeat rings, or to repeat rings at SOUND_LONG. It starts only
      // once until stopEffect clears the flag, so a ring during a ramp keeps the current level.
      if (mPrefHelper.isSmartRise() && (!timer.isRepeat() || mPrefHelper.getSound() == SOUND_LONG)) {
        if (!smartRiseStarted) {
          // Starting level of the ramp, a small fraction of each stream's maximum.
          changeVolume(0.066666667f);
          cdSmartRise.start();
          smartRiseStarted = true;
        }
      } else {
        // Without smart rise, every stream is set to its maximum.
        changeVolume(1.0f);
      }
    }
  }

  private MediaPlayer mMediaPlayer;

  private void startEffect(boolean isPlaySound) {
    if (isPlaySound && mMediaPlayer != null) {
      mMediaPlayer.start();
    }
    // The vibrate preference is read on each call.
    if (PrefHelper.getInstance(getApplicationContext()).getVibrate()) {
      mVibrator.vibrate(mVibratePattern, 0);
    }
  }

  private void stopEffect() {
    // Volumes are restored only if the player was actually playing; vibration and the smart-rise
    // ramp are always cancelled.
    cdSmartRise.cancel();
    smartRiseCount = 1;
    smartRiseStarted = false;
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
      mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, curAlarmVol, 0);
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curMusicVol, 0);
      mAudioManager.setStreamVolume(AudioManager.STREAM_RING, curRingerVol, 0);
      mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, curNotificationVol, 0);
    }
    mVibrator.cancel();
  }

  /**
   * Builds the view for a row. Repeat timers are dismissed in the service and get Stop, which
   * stops the timer in the service and broadcasts the dismiss, and Dismiss, which removes only the
   * row. Non-repeat timers are removed from the service and get 5 and 10 minute snooze buttons and
   * Dismiss.
   */
  private TimeOffItemView genItemView(Timer timer) {
    TimeOffItemView view;

    if (timer.isRepeat()) {
      mSecTicker.dismissTimer(timer);
      TimeOffItemRepeatView viewL = new TimeOffItemRepeatView(TimeOffActivity.this);
      view = viewL;
      viewL.setTimer(timer);
      viewL.setOnButtonClickListener(new OnRepeatButtonClickListener() {

        @Override
        public void onStopClick(Timer timer) {
          mSecTicker.stopTimer(timer);
          sendBroadcastTimer(timer, ACTION_SEND_TIMER_DISMIS);

        }

        @Override
        public void onDismissClick(Timer timer) {
          removeItemView(timer);
        }
      });
      viewL.setDismissCallbacks(new DismissCallbacks() {
        @Override
        public boolean canDismiss(Timer token) {
          return true;
        }

        @Override
        public void onDismiss(Timer timer) {
          removeItemView(timer);
        }
      });
    } else {
      mSecTicker.removeTimer(timer);
      TimeOffItemNotRepeatView viewL = new TimeOffItemNotRepeatView(TimeOffActivity.this);
      view = viewL;
      viewL.setTimer(timer);
      viewL.setOnButtonClickListener(new OnButtonClickListener() {

        @Override
        public void onSnooze5Click(Timer timer) {
          // Snoozes the timer in the service and drops the row, then broadcasts the added 300000
          // ms.
          snooze(timer, 5 * 60000);
          sendBroadcastTimerWithData(timer, ACTION_SEND_TIMER_ADD_TIME, 5 * 60000l);
        }

        @Override
        public void onSnooze10Click(Timer timer) {
          snooze(timer, 10 * 60000);
          sendBroadcastTimerWithData(timer, ACTION_SEND_TIMER_ADD_TIME, 10 * 60000l);
        }

        @Override
        public void onDismissClick(Timer timer) {
          // Stops the timer in the service, removes the row, then broadcasts the dismiss.
          mSecTicker.stopTimer(timer);
          removeItemView(timer);
          sendBroadcastTimer(timer, ACTION_SEND_TIMER_DISMIS);
        }
      });

      viewL.setDismissCallbacks(new DismissCallbacks() {
        @Override
        public boolean canDismiss(Timer token) {
          return true;
        }

        @Override
        public void onDismiss(Timer timer) {
          // A swipe stops a non-repeat timer in the service, as the Dismiss button does.
          mSecTicker.stopTimer(timer);
          removeItemView(timer);
        }
      });

    }

    return view;
  }
}
