/*
 * Runs the app on Robolectric through AppHost and checks what happens when timers expire. setUp
 * binds the real SecTicker and records every MediaPlayer the app creates. launch registers one
 * alarm sound and opens the main screen. start makes each timer through the main screen's quick
 * panel. seconds and pass move the clock in the two ways the class comment gives. nextAlert drains
 * the activities started so far, and alert opens the last TimeOffActivity among them. close takes
 * a finishing screen through the rest of its lifecycle. The tests share main, screen, players and
 * audio. A test calls launch before start, and alert before any row helper, since the row helpers
 * read from the screen that alert opened.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.view.CircularTimePicker;
import com.mivavan.timer.view.TimeOffItemRepeatView;
import com.mivavan.timer.view.TimeOffItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The expiry alert screen and the notification's stop action, from timers started on the
 * main screen. The app's classes are instrumented so that their wall clock follows Robolectric's
 * clock: seconds() lets the ticker tick, pass() jumps the clock with a single tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.mivavan.timer")
public class AlertScreenTest {

    /**
     * Played as the only alarm sound once withAlarmSound has registered it; tests that skip launch
     * have no sound.
     */
    private static final String ALARM_PATH = "/system/media/audio/alarms/Bell.ogg";
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000;

    private ActivityMain main;
    private ActivityController<TimeOffActivity> screen;
    /**
     * Filled by the create listener in creation order; player() returns the most recent one.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private AudioManager audio;

    @Before
    public void setUp() {
        // Installed before any activity starts, so the app's bindService calls reach this test's
        // ticker.
        AppHost.install();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The tests treat 3 as the resting alarm volume and check that the volume comes back to
        // it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    }

    // ---- jobs ----

    @Test
    public void expiredTimerOpensARingingRowThatCountsUp() throws Exception {
        launch();
        // With smart rise on, the alarm volume is expected to climb while the alert rings.
        PrefHelper.getInstance(main).setSmartRise(true);
        Timer tea = start("Tea", 20000, false);
        // The clock moves 21 s past a 20 s timer, so it expires during this single tick.
        pass(21000);

        TimeOffActivity shown = alert();
        int flags = shown.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        TimeOffItemView row = onlyRow();
        assertEquals("Tea", text(row, R.id.tvLabel));
        assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
        // The timer ended about a second before the jump, and alert() idles 2 s more, so about 3 s
        // are shown; the range leaves slack on either side.
        int since = secondsShown(row);
        assertTrue(since >= 1 && since <= 4);
        seconds(1);
        assertEquals(since + 1, secondsShown(row));

        assertTrue(player().isPlaying());
        // The player was given the timer's ringtone, which here is the Bell sound that launch
        // registered.
        assertEquals(tea.getRingtone().getUri(), shadowOf(player()).getSourceUri());
        assertTrue(vibrating());
        int early = alarmVolume();
        seconds(6);
        int later = alarmVolume();
        seconds(10);
        // Starting from 3, the volume is between 3 and 7 six seconds in and reaches 7 after
        // sixteen.
        assertTrue(early + " < " + later, early < later && later < 7);
        assertEquals(7, alarmVolume());

        // Going back from the alert stops sound and vibration and puts the volume back to 3.
        shown.onBackPressed();
        close();
        assertFalse(player().isPlaying());
        assertFalse(vibrating());
        assertEquals(3, alarmVolume());

        start("Soup", 20000, false);
        pass(21000);
        alert();
        // The screen is paused and stopped without finishing; the volume must still be back at 3
        // fifteen seconds later.
        screen.pause().stop();
        seconds(15);
        assertEquals("leaving ends the smart rise", 3, alarmVolume());
    }

    @Test
    public void silentTimerWithVibrationOffStaysQuiet() {
        // launch is not used, so withAlarmSound never runs and the media store has no alarm.
        main = (ActivityMain) AppHost.launch(); // no sounds on this device
        PrefHelper.getInstance(main).setVibrate(false);
        start("Quiet", 20000, false);
        pass(21000);
        alert();
        assertEquals("Quiet", text(onlyRow(), R.id.tvLabel));
        // The app may create no player at all, or create one that is not playing.
        assertTrue(players.isEmpty() || !player().isPlaying());
        assertFalse(vibrating());
        assertEquals(3, alarmVolume());
    }

    @Test
    public void snoozeRunsTheTimerAgainAndItAlertsAgain() {
        launch();
        Timer eggs = start("Eggs", 20000, false);
        pass(21000);
        alert();
        // Snoozing the only row empties the list, so the screen finishes.
        click(onlyRow(), R.id.btSnooze5);
        assertTrue(rows().isEmpty());
        assertEquals("Snoozed for 5 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        close();
        seconds(2);
        // Two seconds after the snooze, the page shows 4:5x of the five minutes still to run.
        assertTrue(pageTime(eggs).startsWith("4:5"));

        // Five minutes later the snoozed timer ends again and starts a new alert.
        pass(5 * MIN);
        alert();
        click(onlyRow(), R.id.btSnooze10);
        assertEquals("Snoozed for 10 minutes", ShadowToast.getTextOfLatestToast());
        close();
        // The extra second makes the single tick fall after the 10-minute snooze ends.
        pass(10 * MIN + 1000);
        alert();
        assertEquals(eggs, onlyRow().getTimer());
    }

    @Test
    public void dismissAndSwipeRemoveTheRowAndStopTheTimer() {
        launch();
        Timer a = start("Tea", 20000, false);
        Timer b = start("Soup", 20000, false);
        Timer c = start("Rice", 20000, false);
        pass(21000);
        alert();
        // All three timers ended within the same jump and share one alert screen.
        assertEquals(3, rows().size());

        click(row(a), R.id.btDismiss);
        assertEquals(2, rows().size());
        // A null result from getTimer means the timer's database row was deleted.
        assertNull("Dismiss ends a one-shot timer", DbHelper.getInstance(main).getTimer(a.getID()));
        // The drag starts on the snooze button but removes the row, which deletes the timer
        // instead of snoozing it.
        swipe(row(c), R.id.btSnooze5);
        assertEquals("a swipe may start on a button", 1, rows().size());
        assertNull(DbHelper.getInstance(main).getTimer(c.getID()));
        // One row is left, so the screen stays open.
        assertFalse(screen.get().isFinishing());

        swipe(row(b), R.id.tvLabel);
        assertTrue(rows().isEmpty());
        // The main screen no longer has a page for the timer.
        assertNull(page(b));
        assertNull(DbHelper.getInstance(main).getTimer(b.getID()));
        assertTrue(screen.get().isFinishing());
        close();

        pass(10 * MIN);
        // nextAlert returns null when no TimeOffActivity was started since the last drain.
        assertNull("a dismissed timer never alerts again", nextAlert());
    }

    @Test
    public void clearAllHidesRowsUndoBringsThemBackAndThreeSecondsLaterItStops() throws Exception {
        Timer[] both = lapsAndTeaAlerting();
        Timer laps = both[0], tea = both[1];
        // Rendered with native graphics (see @GraphicsMode) into a PNG under target.
        AppHost.screenshot(screen.get(), "target/alert.png");

        screen.get().findViewById(R.id.ibtClear).performClick();
        // The rows are hidden, not removed; visibleRows filters on visibility.
        assertTrue(visibleRows().isEmpty());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.llUndo).getVisibility());
        assertEquals("2 timers dismissed", text(screen.get().findViewById(R.id.llUndo), R.id.tvDismissCount));
        // Undo is pressed 2 s in, before the 3 s limit; the rows are still shown 3 s later, so
        // undo also cancels the pending dismissal.
        seconds(2);
        screen.get().findViewById(R.id.btUndo).performClick();
        assertEquals(2, visibleRows().size());
        seconds(3);
        assertEquals(2, visibleRows().size());

        screen.get().findViewById(R.id.ibtClear).performClick();
        // Without undo, the clear takes effect after 3 s and the screen finishes.
        seconds(3);
        assertTrue(screen.get().isFinishing());
        close();
        assertNull(page(tea));
        assertNull(DbHelper.getInstance(main).getTimer(tea.getID()));
        // The repeating timer keeps its page; only one-shot timers are ended by the clear.
        assertNotNull("a repeating timer runs on", page(laps));

        Timer soup = start("Soup", 20000, false);
        pass(21000);
        alert();
        screen.get().findViewById(R.id.ibtClear).performClick();
        // Back is pressed within the 3 s; the timer must still be ended once that time has run.
        screen.get().onBackPressed();
        close();
        seconds(3);
        assertNull("leaving within 3 s still ends it", DbHelper.getInstance(main).getTimer(soup.getID()));
        // Two minutes on, Laps has looped and ended again, while Soup has not come back.
        pass(2 * MIN);
        alert();
        assertEquals("only the repeating timer alerts again", laps, onlyRow().getTimer());
    }

    @Test
    public void backAndHomeStopTheOneShotTimers() {
        Timer[] both = lapsAndTeaAlerting();
        Timer laps = both[0], tea = both[1];
        // Back ends the one-shot Tea and keeps the repeating Laps.
        screen.get().onBackPressed();
        close();
        assertNull(page(tea));
        assertNotNull(page(laps));

        Timer soup = start("Soup", 20000, false);
        pass(21000);
        alert();
        // userLeaving sends the hint a home press gives, and it too finishes the screen.
        screen.userLeaving();
        assertTrue(screen.get().isFinishing());
        close();
        assertNull(page(soup));
        assertNull(DbHelper.getInstance(main).getTimer(soup.getID()));
    }

    @Test
    public void repeatingRowStopsOrDismissesItsTimer() {
        launch();
        Timer laps = start("Laps", MIN, true);
        pass(61000);
        alert();
        TimeOffItemView row = onlyRow();
        // A repeating timer gets the repeat row, which has no snooze buttons.
        assertTrue(row instanceof TimeOffItemRepeatView);
        assertNull(row.findViewById(R.id.btSnooze5));

        // Dismiss on a repeating row closes its alert but keeps the timer running.
        click(row, R.id.btDismiss);
        assertTrue(screen.get().isFinishing());
        close();
        assertNotNull(page(laps));
        // Laps was saved at about 1 s and first ended at about 61 s, so the next loop ends at
        // about 121 s. The clock is now at about 115 s, and after the next jump it is at about 125
        // s.
        pass(50000);
        assertNull("the next loop ends a minute after the first", nextAlert());
        pass(10000);
        alert();
        // Stop on a repeating row ends the timer itself; no alert follows three minutes later.
        click(onlyRow(), R.id.btStop);
        assertTrue(screen.get().isFinishing());
        close();
        assertNull(page(laps));
        pass(3 * MIN);
        assertNull(nextAlert());
    }

    @Test
    public void eachExpiredTimerGetsOneRowAndARepeatRestartsItsRow() {
        launch();
        // The same setting that ringLengthFollowsTheSoundSetting checks as the short ring.
        PrefHelper.getInstance(main).setSound(0.083333336F);
        Timer laps = start("Laps", MIN, true);
        pass(35000);
        start("Tea", 20000, false);
        start("Soup", 25000, false);
        // The clock is at about 67 s. Tea ended at about 58 s, Laps at about 61 s and Soup at
        // about 65 s, so all three show on one alert.
        pass(26000);
        alert();
        assertEquals(3, rows().size());
        TimeOffItemView lapsRow = row(laps);
        // Twenty seconds on, the short ring is over.
        seconds(20);
        assertFalse(player().isPlaying());
        assertFalse(vibrating());

        pass(MIN);
        assertEquals(3, rows().size());
        // When Laps loops, the same row view is kept and no fourth row is added; the ring and the
        // vibration start again.
        assertSame(lapsRow, row(laps));
        assertTrue(player().isPlaying());
        assertTrue(vibrating());
    }

    @Test
    public void notificationStopEndsTheTimerAndItsPage() {
        launch();
        Timer tea = start("Tea", 5 * MIN, false);
        // While a timer is running, the notification's only action is Stop; after it expires, the
        // only action is Dismiss.
        pressNotificationAction("Stop");
        assertNull(page(tea));
        assertNull(DbHelper.getInstance(main).getTimer(tea.getID()));

        Timer soup = start("Soup", 20000, false);
        pass(21000);
        pressNotificationAction("Dismiss");
        assertNull(page(soup));
        assertNull(DbHelper.getInstance(main).getTimer(soup.getID()));
    }

    // ---- rules ----

    @Test
    public void expiryMovesWithAddedTimeAndSnoozeStartsAfresh() {
        launch();
        Timer rice = start("Rice", 20000, false);
        // This adds a minute, so the timer now ends at about 81 s instead of about 21 s.
        pageButton(rice, R.id.btnAddOne);
        pass(21000);
        assertNull("one minute was added", nextAlert());
        pass(MIN);
        alert();
        click(onlyRow(), R.id.btSnooze5);
        close();
        // The snooze is counted from the press at about 85 s, not from the expiry at about 81 s.
        // At about 383 s it has not ended; at about 386 s it has.
        pass(5 * MIN - 2000);
        assertNull(nextAlert());
        pass(3000);
        alert();
        click(onlyRow(), R.id.btSnooze5);
        close();

        seconds(1);
        // About five minutes less a second are left, so taking five minutes away goes past zero.
        pageButton(rice, R.id.btnSubFive);
        seconds(1);
        assertNotNull("taking away more than is left ends it at once", nextAlert());
    }

    @Test
    public void oneShotRingsThreeTimesThirteenMinutesApart() {
        launch();
        start("Tea", 20000, false);
        pass(21000);
        alert();
        // Each pair is the milliseconds to jump and whether sound and vibration are on afterwards.
        // Counting from the alert: ringing at 170 s, silent at 190 s, ringing at 790 s, silent at
        // 970 s, ringing at 1570 s, silent at 1750 s, and still silent at 2350 s.
        long[][] ringing = { { 170000, 1 }, { 20000, 0 }, { 10 * MIN, 1 }, { 3 * MIN, 0 }, { 10 * MIN, 1 },
                { 3 * MIN, 0 }, { 10 * MIN, 0 } };
        for (long[] step : ringing) {
            pass(step[0]);
            assertEquals(step[1] == 1, player().isPlaying());
            assertEquals(step[1] == 1, vibrating());
        }
    }

    @Test
    public void ringLengthFollowsTheSoundSetting() {
        launch();
        start("Laps", MIN, true);
        pass(61000);
        alert();
        // With the default setting, the ring is still on at 27 s and over by 31 s.
        ringsFor("long: a repeating timer rings 30 s", 27000, 31000);
        click(onlyRow(), R.id.btStop);
        close();

        PrefHelper.getInstance(main).setSound(0.083333336F);
        start("Tea", 20000, false);
        pass(21000);
        alert();
        ringsFor("short: a one-shot rings 15 s", 12000, 16000);
        // Back ends Tea, so its alert does not carry over into the Reps alert.
        screen.get().onBackPressed();
        close();
        start("Reps", MIN, true);
        pass(61000);
        alert();
        ringsFor("short: a repeating timer rings 15 s", 12000, 16000);
    }

    /**
     * Checks that the player and the vibrator are both on still ms after the call, and both off by
     * over ms.
     */
    private void ringsFor(String what, long still, long over) {
        pass(still);
        assertTrue(what, player().isPlaying() && vibrating());
        pass(over - still);
        assertFalse(what, player().isPlaying() || vibrating());
    }

    // ---- the host and the user ----

    /** A repeating "Laps" and a one-shot "Tea" timer, both on the alert screen. */
    private Timer[] lapsAndTeaAlerting() {
        launch();
        Timer laps = start("Laps", MIN, true);
        // Laps was saved at about 1 s, and Tea is saved at about 44 s.
        pass(41000);
        Timer tea = start("Tea", 20000, false);
        // The clock is now at about 66 s, past Laps' end at about 61 s and Tea's at about 64 s.
        pass(21000);
        alert();
        assertEquals(2, rows().size());
        return new Timer[] { laps, tea };
    }

    private void withAlarmSound() {
        // The uri built below ends in the same 7 this row carries.
        MediaStoreRows.register(new Object[] { "internal", 7, "Bell", ALARM_PATH, 20000L, "is_alarm" });
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(ALARM_PATH), "7");
        // ShadowMediaPlayer can prepare only sources with registered media info; this one lasts
        // 20000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), uri),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    /** Starts the app on a device whose media store holds one alarm. */
    private void launch() {
        withAlarmSound();
        main = (ActivityMain) AppHost.launch();
    }

    /** Starts a timer from the main screen's quick panel. */
    private Timer start(String label, long millis, boolean repeat) {
        // Each click is followed by a second of ticks, so the posted work runs before the fields
        // are read or filled.
        main.findViewById(R.id.btnUpDown).performClick();
        seconds(1);
        ((EditText) main.findViewById(R.id.edtLabel)).setText(label);
        ((CircularTimePicker) main.findViewById(R.id.timePicker)).setTime(millis);
        if (repeat) {
            main.findViewById(R.id.cbRepeat).performClick();
        }
        main.findViewById(R.id.btSave).performClick();
        seconds(1);
        // The timer is found by its label, so labels should differ among running timers; the first
        // match is returned.
        for (Timer t : main.mArrTimerRunning) {
            if (t.getLabel().equals(label)) {
                return t;
            }
        }
        throw new AssertionError("not started: " + label);
    }

    /** Lets the ticker tick each second. */
    private void seconds(int n) {
        // idleFor runs each task as its time comes, so a once-a-second ticker fires n times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Jumps the clock; the ticker ticks once. */
    private void pass(long millis) {
        // The clock moves first; then only the tasks due now run once, however far the jump.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShadowLooper.idleMainLooper();
    }

    private Intent nextAlert() {
        Intent found = null;
        // The loop empties the app's queue of started activities, so a later call sees only newer
        // starts; it keeps the last TimeOffActivity.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null;) {
            if (TimeOffActivity.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Opens the alert screen that SecTicker started. */
    private TimeOffActivity alert() {
        Intent started = nextAlert();
        assertNotNull("the alert screen was not started", started);
        // setup takes the screen to resumed, and the two seconds let its rows fill.
        screen = Robolectric.buildActivity(TimeOffActivity.class, started).setup();
        seconds(2);
        return screen.get();
    }

    /** Takes a finished alert screen through the rest of its life, as the system does. */
    private void close() {
        // Only a screen that has finished is destroyed; an open one stays as it is.
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
    }

    private List<TimeOffItemView> rows() {
        // Every child of the container is cast to TimeOffItemView.
        ViewGroup list = (ViewGroup) screen.get().findViewById(R.id.llContainer);
        List<TimeOffItemView> rows = new ArrayList<TimeOffItemView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((TimeOffItemView) list.getChildAt(i));
        }
        return rows;
    }

    /**
     * After a clear, the rows stay children of the list but are hidden.
     */
    private List<TimeOffItemView> visibleRows() {
        List<TimeOffItemView> rows = new ArrayList<TimeOffItemView>();
        for (TimeOffItemView row : rows()) {
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(row);
            }
        }
        return rows;
    }

    private TimeOffItemView onlyRow() {
        assertEquals(1, rows().size());
        return rows().get(0);
    }

    private TimeOffItemView row(Timer timer) {
        for (TimeOffItemView row : rows()) {
            // Rows are matched with Timer.equals.
            if (row.getTimer().equals(timer)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + timer.getLabel());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling lets the work the click posted run before the test reads anything.
        ShadowLooper.idleMainLooper();
    }

    private static int secondsShown(View row) {
        // The three fields give hours, minutes and seconds: "00", "01", "05" make 65.
        return Integer.parseInt(text(row, R.id.tvHour)) * 3600 + Integer.parseInt(text(row, R.id.tvMin)) * 60
                + Integer.parseInt(text(row, R.id.tvSec));
    }

    /** Drags a row sideways from one of its views, past half its width. */
    private void swipe(View row, int from) {
        // from picks the child view the drag starts on.
        View label = row.findViewById(from);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // The touch starts 10 px in from that view's left edge, halfway down, in window
        // coordinates.
        float x = at[0] + 10;
        float y = at[1] + label.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = screen.get().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves go 50 px and 20 ms apart, then the finger lifts 250 px from where it started,
        // 120 ms later.
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 50 * i, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + 250, y, 0));
        seconds(1);
    }

    private FragmentRunning page(Timer timer) {
        // Only pages that are FragmentRunning can hold a timer; a timer with no page gives null.
        for (Object f : main.mArrFragments) {
            if (f instanceof FragmentRunning && timer.equals(((FragmentRunning) f).getTimer())) {
                return (FragmentRunning) f;
            }
        }
        return null;
    }

    private String pageTime(Timer timer) {
        View v = page(timer).getView();
        // tvMin2, a colon, then the two seconds digits, for example "4:58".
        return text(v, R.id.tvMin2) + ":" + text(v, R.id.tvSec1) + text(v, R.id.tvSec2);
    }

    private void pageButton(Timer timer, int id) {
        page(timer).getView().findViewById(id).performClick();
    }

    private void pressNotificationAction(String label) {
        // The last foreground notification the ticker posted; exactly one action is expected.
        Notification n = shadowOf(AppHost.ticker).getLastForegroundNotification();
        assertEquals(1, n.actions.length);
        assertEquals(label, n.actions[0].title.toString());
        // The PendingIntent's saved intent goes straight to the ticker's onStartCommand, as the
        // system would deliver it.
        Intent intent = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        AppHost.ticker.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private MediaPlayer player() {
        // Fails if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) AppHost.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private int alarmVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }
}
