/*
 * Runs as an Android service that ticks once a second on a Handler and drives the shared
 * TimerManager from each tick. Each tick also refreshes the foreground notification, the
 * home-screen widgets and an optional TimeOffActivity listener. Bound clients get the instance
 * through SecTickerBinder and call its public methods directly to start, stop, snooze and change
 * timers, persisting changes through DbHelper. Registered TimerLifeCycleHandlers hear about
 * updates, expiry and stops. Widget intents reach onStartCommand, which starts or stops a timer of
 * the requested type.
 */
package com.mivavan.timer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.BillingHelper;
import com.mivavan.timer.ActivityPurChase;
import com.mivavan.timer.R;
import com.mivavan.timer.TimeOffActivity;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.model.TimerManager;
import com.mivavan.timer.util.Analytics;
import com.mivavan.timer.util.Const;

import java.util.ArrayList;

/**
 * Notify a second has passed. Example when notified, db need query for show progress timer.
 */
public class SecTicker extends Service {
    public static final String ACTION_SECOND_TICK = "com.mivavan.timer.ACTION_SECOND_TICK";
    public static final String ACTION_START = "com.mivavan.timer.ACTION_START";
    public static final String ACTION_DISMISS_TIMER = "com.mivavan.timer.ACTION_DISMISS_TIMER";
    /**
     * Fired from a widget with type id in the Timer.INFO long extra. Matched with contains(), so an
     * action string that carries extra text after this one still matches.
     */
    public static final String ACTION_ADD_TIMER_FROM_WIDGET = "com.mivavan.timer.ACTION_ADD_TIMER_FROM_WIDGET";

    /**
     * Hands out this very instance, so clients in the same process call its methods directly
     * instead of going through IPC.
     */
    private SecTickerBinder mBinder = new SecTickerBinder();
    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructs the service, and every tick runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Posts itself again from tick(), so one post keeps the loop alive until stopTick removes it.
     */
    private Runnable mTickRunnable;
    private DbHelper mDbHelper;

    private AppWidgetManager mAWM;

    /**
     * Notified in registration order by the dispatch methods and in reverse order by stopTimer.
     */
    private ArrayList<TimerLifeCycleHandler> mTimerHandlers = new ArrayList<TimerLifeCycleHandler>();

    private TimerManager mTimerManager;

    /**
     * A single slot, so a later registration replaces the earlier one. While it is non-null, an
     * expiry does not launch TimeOffActivity.
     */
    private TimeOffActivity.OnTimeOffActivityTick mOnTimeOffActivityTick;

    /**
     * The intent has no action, so onStartCommand ignores it. Its effect is to create the service,
     * whose onCreate starts ticking, and to mark it as started.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SecTicker.class);
        ctx.startService(intent);
    }

    public class SecTickerBinder extends Binder {
        public SecTicker getService() {
            return SecTicker.this;
        }
    }

    public SecTicker() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * START_STICKY lets the system recreate the service after killing it and redeliver a null
     * intent, which is why the intent is null-checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Broadcasts the dismissed timer under Const.EXTRAS_TIMER before stopping it, so
                // listeners see the timer as it was when dismissed.
                if (ACTION_DISMISS_TIMER.equals(action)) {
                    Timer timer = intent.getParcelableExtra(Timer.INFO);
                    Intent in = new Intent(Const.ACTION_SEND_TIMER_DISMIS);
                    in.putExtra(Const.EXTRAS_TIMER, timer);
                    sendBroadcast(in);
                    stopTimer(timer);
                } else if (action.contains(ACTION_ADD_TIMER_FROM_WIDGET)) {
                    // The comparison is strict. If max_timer_run were 3, a fourth timer may still
                    // start, but with four running the purchase screen opens instead, unless the
                    // full set is bought.
                    if (mTimerManager.getTimerCount() > getResources().getInteger(R.integer.max_timer_run)
                            && BillingHelper.getPurchased(this, getString(R.string.sku_full_set)) != BillingHelper.STATE_PURCHASED) {
                        Intent aIntent = new Intent(this, ActivityPurChase.class);
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(aIntent);
                    } else {
                        // Falls back to -1 when the widget did not supply a type.
                        long type = intent.getLongExtra(Timer.INFO, -1);
                        ArrayList<Timer> timers = mDbHelper.getRunningTimersOfSameType(type);
                        // Acts as a toggle: with nothing of this type running, a fresh copy of the
                        // stored timer starts. Otherwise one running timer of the type is stopped.
                        if (timers.isEmpty()) {
                            Timer timer = mDbHelper.getTimerHasType(type);
                            if (timer != null) {
                                timer.setStartTime(System.currentTimeMillis());
                                // The new row id is set on the timer before addTimer, so the
                                // manager and its notification work with the id stored in the
                                // database.
                                int id = mDbHelper.insert(timer);
                                timer.setID(id);
                                addTimer(timer);

                                Toast.makeText(getApplicationContext(), String.format(getString(R.string.start_timer), timer.getLabel()), Toast.LENGTH_LONG).show();
                                Analytics.startTimer(getApplicationContext(), getClass().getName(), timer.getTime());
                            }
                        } else {
                            // Picks the timer with the least time left. With 40 s and 10 s
                            // remaining, the 10 s one is stopped.
                            Timer timer = timers.get(0);
                            for (int i = 1; i < timers.size(); i++)
                                if (timers.get(i).getLeftTime() < timer.getLeftTime())
                                    timer = timers.get(i);
                            stopTimer(timer);
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager and helpers must exist before the tick() call below, because that first tick
        // already uses all three.
        mTimerManager = new TimerManager(this);
        mDbHelper = DbHelper.getInstance(getApplicationContext());
        mAWM = AppWidgetManager.getInstance(getApplicationContext());

        mTickRunnable = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };
        // Runs the first tick synchronously. From then on the runnable reposts every 1000 ms until
        // stopTick.
        tick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable matters: otherwise the handler would keep calling tick()
        // on a destroyed service.
        stopForeground(true);
        stopTick();
    }

    public void stop() {
        stopSelf();
    }

    /**
     * Synchronized on the service, like stopTimer, so an add and a stop cannot interleave their
     * manager and notification updates.
     */
    public synchronized void addTimer(Timer timer) {
        mTimerManager.addTimer(timer);
        updateNotification();
    }

    public void anchorForeground() {
        // Uses the same notification id as the multi-timer branch of updateNotification, so a
        // later update replaces this empty notification.
        startForeground(R.drawable.ic_launcher, new Notification());
    }

    private void tick() {
        // The manager advances first, so the notification, widgets and activity read the new
        // times. The delay is counted from the end of this work, so each period is one second plus
        // the work time.
        mTimerManager.handleTicker();
        updateNotification();
        updateWidgets();

        if (mOnTimeOffActivityTick != null)
            mOnTimeOffActivityTick.onTick();

        mHandler.postDelayed(mTickRunnable, 1000);
    }

    private void updateWidgets() {
        // Queries the database on every tick and redraws only the widgets of running timers.
        ArrayList<Timer> timers = mDbHelper.getAllRunningTimersWithWidgetId();
        if (timers.isEmpty())
            return;

        for (int i = 0; i < timers.size(); i++) {
            Timer timer = timers.get(i);
            mAWM.updateAppWidget(timer.getWidgetId(), timer.genWidget(getApplicationContext()));
        }
    }

    private void stopTick() {
        mHandler.removeCallbacks(mTickRunnable);
        stopForeground(true);

    }

    public void dispatchExpired(Timer timer) {
        startTimeOffActivity();
        if (mTimerHandlers == null) return;
        for (TimerLifeCycleHandler handler : mTimerHandlers)
            handler.onExpired(timer);
    }

    public void dispatchUpdate(Timer timer) {
        if (mTimerHandlers == null) return;
        for (TimerLifeCycleHandler handler : mTimerHandlers)
            handler.onUpdate(timer);
    }

    public synchronized void stopTimer(final Timer timer) {
        // Widgets of stopped timers are not redrawn by updateWidgets. When the last running timer
        // of a type stops, the type's widget is redrawn here so it leaves its running look.
        mTimerManager.dismissTimer(timer);

        //Label widget if last timer remove
        if (mDbHelper.getRunningTimersOfSameType(timer.getType()).isEmpty()) {
            Timer tm = mDbHelper.getTimerAttachedToWidgetHasType(timer.getType());
            if (tm != null)
                mAWM.updateAppWidget(tm.getWidgetId(), tm.genWidget(getApplicationContext()));
        }

        if (mTimerHandlers != null) {
            // Walking backwards by index lets a handler unregister itself inside onStoped without
            // the loop skipping the handler after it.
            for (int i = mTimerHandlers.size() - 1; i >= 0; i--) {
                mTimerHandlers.get(i).onStoped(timer);
            }
        }

        // Runs last, so the foreground notification reflects the manager after the dismissal and
        // is removed once no timer remains.
        updateNotification();
    }

    public void dismissTimer(Timer timer) {
        // Only repeating timers are acted on: their loop count goes up, they are saved, and they
        // go back into the manager. A non-repeating timer is left as it is.
        if (timer != null) {
            if (timer.isRepeat()) {
                timer.increaseLoopCount();
                mDbHelper.insertOrUpdateItem(timer);
                mTimerManager.addTimer(timer);
            }
        }
    }

    public void removeTimer(Timer timer) {
       mTimerManager.removeTimer(timer);
    }

    /*
    Create a shared notification, combine all timers. On Jelly Bean and later, use big text style.
     */
    public void updateNotification() {
        // Three cases. Several timers share one combined notification whose tap relaunches the app
        // with a cleared task. A single timer uses its own notification and id. No timers removes
        // the notification and leaves the foreground state. Called every tick, so the text
        // refreshes each second.
        if (mTimerManager.getTimerCount() > 1) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // intent on each update.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification n;
            // Jelly Bean and later get the expandable big-text style. Older releases use the
            // legacy constructor and setLatestEventInfo with the same text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getNotificationText())
                        .setStyle(new Notification.BigTextStyle().bigText(getNotificationText()))
                        .setContentIntent(pi);
                n = builder.getNotification();
            } else {
                n = new Notification(R.drawable.ic_notification, getString(R.string.app_name), System.currentTimeMillis());
                n.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getNotificationText(), pi);
            }
            startForeground(R.drawable.ic_launcher, n);
        } else if (mTimerManager.getTimerCount() == 1) {
            Timer timer = mTimerManager.getNextTimer();
            if (timer != null) {
                Notification noti = timer.genNotification(this);
                int id = timer.genNotificationId();
                startForeground(id, noti);
            }
        } else {
            stopForeground(true);
        }
    }

    private String getNotificationText() {
        String s;
        Timer timer = mTimerManager.getNextTimer();
        if (timer != null) {
            // Rounds to the nearest second: 61 499 ms gives 61 s, while 61 500 ms gives 62 s. 3
            // 725 000 ms gives 3725 s, split into 1 h, 2 min, 5 s.
            int time = (int) (timer.getLeftTime() / 1000f + 0.5f);
            int hour = time / 3600;
            int min = time % 3600 / 60;
            int sec = time % 60;
            if (hour == 0) {
                // The timer count serves both as the plural quantity and as the first format
                // argument. The hour field is left out when it is zero.
                s = getResources().getQuantityString(R.plurals.notification_content_without_hour, mTimerManager.getTimerCount(), mTimerManager.getTimerCount(), min, sec);
            } else
                s = getResources().getQuantityString(R.plurals.notification_content, mTimerManager.getTimerCount(), mTimerManager.getTimerCount(), hour, min, sec);
        } else
            s = getString(R.string.running_timer_all_expired);
        return s;
    }

    /*
    Allows adding multiple handlers. Each registered handler should later be removed with unregisterTimerLifeCycleHandler.
    */
    public void registerTimerLifeCycleHandler(TimerLifeCycleHandler handler, OnRegisterTimerLifeCycleHandlerListener listener) {
        if (mTimerHandlers != null) {
            // Registering the same handler twice keeps one entry. The listener is told in every
            // case.
            if (!mTimerHandlers.contains(handler))
                mTimerHandlers.add(handler);
        }

        if (listener != null) listener.onRegister();
    }

    public void registerOnTimeOffActivityTick(TimeOffActivity.OnTimeOffActivityTick handler) {
        // Passing null clears the slot, after which expiries launch TimeOffActivity again.
        mOnTimeOffActivityTick = handler;
    }

    public void unregisterTimerLifeCycleHandler(TimerLifeCycleHandler handler, OnRegisterTimerLifeCycleHandlerListener listener) {
        if (mTimerHandlers != null) {
            synchronized (mTimerHandlers) {
                mTimerHandlers.remove(handler);
            }
        }

        // The listener is told even when the handler was not registered.
        if (listener != null) listener.onUnregister();
    }

    public void startIfNecessary() {
        // Re-issues startService while timers exist, so the service stays started and not merely
        // bound.
        if (mTimerManager.getTimerCount() > 0)
            SecTicker.start(getApplicationContext());
    }

    public void snooze(Timer timer, long duration) {
        // Clears both deltas and stamps the snooze start with the current time, then persists the
        // timer before handing it back to the manager.
        if (timer != null) {
            timer.setSnoozeDuration(duration);
            timer.setDeltaStartTime(0);
            timer.setDeltaTime(0);
            timer.setStartSnoozeTime(System.currentTimeMillis());

            mDbHelper.insertOrUpdateItem(timer);
            // The alert row took the timer out of the manager, so it is handed back here.
            mTimerManager.addTimer(timer);
        }
    }

    public void changeTimerTime(Timer timer, long deltaTime) {
        if (timer != null) {
            // Stamps the change time and adds the delta to what was already added, so repeated
            // calls accumulate. setTimer puts the changed timer into the manager in place of
            // addTimer.
            timer.setDeltaStartTime(System.currentTimeMillis());
            timer.addDeltaTime(deltaTime);

            mDbHelper.insertOrUpdateItem(timer);
            mTimerManager.setTimer(timer);
        }
    }

    private void startTimeOffActivity() {
        // Launches only when no tick listener is set. FLAG_ACTIVITY_NEW_TASK is required to start
        // an activity from a service context.
        if (mOnTimeOffActivityTick == null) {
            Intent intent = new Intent(this, TimeOffActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * onUpdate comes from dispatchUpdate, onExpired from dispatchExpired after the time-off
     * activity launch, and onStoped from stopTimer.
     */
    public interface TimerLifeCycleHandler {
        public void onStarted(Timer timer);
        public void onUpdate(Timer timer);
        public void onExpired(Timer timer);
        public void onStoped(Timer timer);
    }

    /**
     * Invoked after each register or unregister call, whether or not the handler list changed.
     */
    public interface OnRegisterTimerLifeCycleHandlerListener {
        public void onRegister();
        public void onUnregister();
    }
}
