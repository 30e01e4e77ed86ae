/*
 * Drives ActivityMain the way a user would, on Robolectric's paused main looper. Each test
 * launches a fresh screen through AppHost and acts on it with performClick, long presses or
 * synthetic MotionEvents. It then checks the pager pages, the sliding panel, toasts, the rows in
 * DbHelper and the ticker's last foreground notification. Two clocks must be moved together: idle
 * advances the looper so posted callbacks and SecTicker ticks run, while age shifts a Timer's
 * start time so its wall-clock countdown sees the elapsed time. Private fields of the custom views
 * are read by reflection, so renaming mIcon, mProgress, mAddRect, mSubRect or mDialRect breaks
 * these tests.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.about.About;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.util.Shared;
import com.mivavan.timer.view.CircularTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The main screen's jobs, from the launcher. The app reads the wall clock, which the paused looper
 * does not move: a test ages a timer by moving its start time back, then lets SecTicker tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    /**
     * Preset slot views in launcher order. startPreset(n) taps SLOTS[n - 1], so preset numbers
     * start at 1 and only five presets can be reached.
     */
    private static final int[] SLOTS = {R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5};

    /**
     * Reassigned by every launch. leavingKeepsTickerCountingAndReopeningShowsTimers replaces it
     * after destroying the old activity, and the helpers always read the current instance.
     */
    private ActivityMain main;

    /**
     * Runs before every test, so each one starts on a newly launched main screen rather than one
     * left over from an earlier test.
     */
    @Before
    public void launch() {
        AppHost.install();
        main = (ActivityMain) AppHost.launch();
    }

    @Test
    public void tappingPresetRunsItWithCountdownRingDotsAndNotification() throws Exception {
        AppHost.screenshot(main, "target/main_presets.png");
        startPreset(1);
        assertEquals(1, main.mViewPager.getCurrentItem());
        View page = page(1);
        assertEquals("Vegetables", text(page, R.id.label));
        View ring = page.findViewById(R.id.progress);
        Timer first = main.mArrTimerRunning.get(0);
        // sameAs compares pixels, so the ring must draw exactly the bitmap Shared builds for the
        // timer's icon, not just any bitmap.
        assertTrue(((BitmapDrawable) field(ring, "mIcon")).getBitmap().sameAs(Shared.getImageBitmap(main, first.getIcon())));
        int shown = shownSeconds(page);
        // The start time moves back 60 s and one second of ticks runs. Wall time also passes while
        // the test runs, hence the 60 to 70 s window instead of an exact 60.
        age(first, 60000);
        int drop = shown - shownSeconds(page);
        assertTrue("dropped " + drop, drop >= 60 && drop <= 70);
        // The ring's progress is the elapsed share of the 480 s preset. For example, 420 s shown
        // gives (480 - 420) / 480 = 0.125.
        assertEquals((480f - shownSeconds(page)) / 480, (Float) field(ring, "mProgress"), 0.003f);
        // Page 0 holds the presets and page 1 the new timer, so there are two dots and the second
        // is selected.
        assertDots(2, 1);
        assertEquals("Vegetables", note(Notification.EXTRA_TITLE));
        // About 61 s have gone from 8:00, so the notification reads 06:xx or 07:xx left.
        assertTrue(note(Notification.EXTRA_TEXT).matches("0[67]:\\d\\d left"));
        AppHost.screenshot(main, "target/main_running.png");

        // Starting the same preset again makes a separate Timer with its own ID, not a second view
        // of the first one.
        startPreset(1);
        Timer second = main.mArrTimerRunning.get(1);
        assertTrue(first != second && first.getID() != second.getID());
        // The pager moves to the newest page, index 2, and the dots follow it.
        assertDots(3, 2);
        idle(1000);
        // The first timer was aged 60 s before the second began, so the second shows at least 58 s
        // more after the extra tick.
        assertTrue(shownSeconds(page(2)) - shownSeconds(page(1)) >= 58);
        // With more than one timer running, the notification title switches to the app name and
        // the text counts the timers.
        assertEquals(main.getString(R.string.app_name), note(Notification.EXTRA_TITLE));
        assertTrue(note(Notification.EXTRA_TEXT).matches("2 timers running, next in 0[67]:\\d\\d"));
    }

    @Test
    public void quickTimerTakesDialLabelRepeatSoundAndIcon() throws Exception {
        click(R.id.btnUpDown);
        assertTrue(main.mSlidingUpPanelLayout.isExpanded());
        CircularTimePicker dial = (CircularTimePicker) main.findViewById(R.id.timePicker);
        // A drag along the outer ring, 90% of the radius, from 6° to 90°. Ending at a quarter turn
        // gives 15:00 with the hour row still hidden.
        touchDial(dial, MotionEvent.ACTION_DOWN, 6, 0.9f);
        for (int a = 12; a <= 90; a += 6) {
            touchDial(dial, MotionEvent.ACTION_MOVE, a, 0.9f);
        }
        touchDial(dial, MotionEvent.ACTION_UP, 90, 0.9f);
        assertEquals(View.GONE, main.findViewById(R.id.llHourEdit).getVisibility());
        assertEquals("15 00", text(R.id.tvMinEdit) + " " + text(R.id.tvSecEdit));
        // A tap at 45% of the radius sets the hours and shows the hour row. Together with the 15
        // minutes this makes the 75-minute timer checked after saving.
        touchDial(dial, MotionEvent.ACTION_DOWN, 30, 0.45f);
        touchDial(dial, MotionEvent.ACTION_UP, 30, 0.45f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llHourEdit).getVisibility());
        assertEquals("1", text(R.id.tvHourEdit));
        ((TextView) main.findViewById(R.id.edtLabel)).setText("Tea");
        click(R.id.cbRepeat);
        assertEquals(main.getString(R.string.repeat_on), ShadowToast.getTextOfLatestToast());

        click(R.id.btnSound);
        IntentForResult sound = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickSoundActivity.class.getName(), sound.intent.getComponent().getClassName());
        // Hands back what the sound picker returns: a RingtoneInfo under the "sound_INFO" extra.
        // The button then shows its title.
        shadowOf(main).receiveResult(sound.intent, Activity.RESULT_OK, new Intent().putExtra("sound_INFO",
                new RingtoneInfo(7, "Bell", "/ring/bell.ogg", AudioManager.STREAM_ALARM, 0)));
        assertEquals("Bell", text(R.id.btnSound));

        // A touch at the dial's centre (radius 0) opens PickIconActivity for result instead of
        // changing the time.
        touchDial(dial, MotionEvent.ACTION_DOWN, 0, 0);
        touchDial(dial, MotionEvent.ACTION_UP, 0, 0);
        IntentForResult icon = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickIconActivity.class.getName(), icon.intent.getComponent().getClassName());
        Uri fish = Shared.parseResourceToUri(main, "ic_fish");
        shadowOf(main).receiveResult(icon.intent, Activity.RESULT_OK, new Intent().setData(fish));
        assertTrue(((BitmapDrawable) field(dial, "mIcon")).getBitmap().sameAs(Shared.getImageBitmap(main, fish)));
        AppHost.screenshot(main, "target/main_panel.png");

        // Saving starts the timer at once and collapses the panel. The timer takes the dial time,
        // the repeat flag, the sound and the icon set above.
        click(R.id.btSave);
        assertFalse(main.mSlidingUpPanelLayout.isExpanded());
        Timer t = main.mArrTimerRunning.get(0);
        assertEquals(75 * 60000L, t.getTime());
        assertTrue(t.isRepeat());
        assertEquals("Bell", t.getRingtone().getTitle());
        assertEquals(fish, t.getIcon());
        assertEquals("Tea", text(page(1), R.id.label));
        assertEquals("nine presets and the one started row", 10, DbHelper.getInstance(main).getAllItems().size());
    }

    @Test
    public void quickStartRefusesShortTimesAndCancelCollapses() throws Exception {
        click(R.id.btnUpDown);
        // A zero time is refused with the empty_time toast, and the panel stays open.
        click(R.id.btSave);
        assertEquals(main.getString(R.string.empty_time), ShadowToast.getTextOfLatestToast());
        CircularTimePicker dial = (CircularTimePicker) main.findViewById(R.id.timePicker);
        // The dial holds 10 s. One tap on the minus area leaves 0, not a negative time.
        dial.setTime(10000);
        Rect sub = (Rect) field(dial, "mSubRect");
        touch(dial, MotionEvent.ACTION_DOWN, sub.centerX(), sub.centerY());
        touch(dial, MotionEvent.ACTION_UP, sub.centerX(), sub.centerY());
        assertEquals(0, dial.getTime());
        // Three +15 s taps from 0 give 45 s.
        plus15(3);
        assertEquals("45", text(R.id.tvSecEdit));
        click(R.id.cbRepeat);
        // Repeat needs at least one minute, so 45 s is refused and the panel stays expanded.
        click(R.id.btSave);
        assertEquals(main.getString(R.string.repeat_time_not_less_than_1_min), ShadowToast.getTextOfLatestToast());
        assertTrue(main.mSlidingUpPanelLayout.isExpanded());

        click(R.id.btCancel);
        assertFalse(main.mSlidingUpPanelLayout.isExpanded());
        assertTrue(main.mArrTimerRunning.isEmpty());
    }

    @Test
    public void longPressEditsPresetAndSaveStoresIt() throws Exception {
        View slot = main.findViewById(R.id.icl2);
        // A long press on a slot opens the panel in edit mode for that preset. The idle lets the
        // panel expand.
        slot.findViewById(R.id.fram).performLongClick();
        idle(500);
        assertTrue(main.mSlidingUpPanelLayout.isExpanded());
        assertEquals(main.getString(R.string.save), text(R.id.btSave));
        assertEquals("Pasta 10", text(R.id.edtLabel) + " " + text(R.id.tvMinEdit));

        ((TextView) main.findViewById(R.id.edtLabel)).setText("Penne");
        // One +15 s tap on the 10-minute preset gives 10:15, which is the 615000 ms stored below.
        plus15(1);
        click(R.id.btSave);
        assertFalse(main.mSlidingUpPanelLayout.isExpanded());
        // Saving an edited preset only rewrites it; no timer starts.
        assertTrue(main.mArrTimerRunning.isEmpty());
        assertEquals("Penne", text(slot, R.id.textLabel));
        assertEquals("15", text(slot, R.id.tvSec));
        Timer stored = DbHelper.getInstance(main).getTimer(2);
        assertEquals("Penne", stored.getLabel());
        assertEquals(615000L, stored.getTime());
    }

    @Test
    public void runningPageButtonsMoveTimeLeftButNeverBelowZero() throws Exception {
        startPreset(1);
        View page = page(1);
        // Pairs of button id and expected change in seconds.
        int[][] steps = {{R.id.btnSubOne, -60}, {R.id.btnAddFive, 300}, {R.id.btnAddOne, 60}, {R.id.btnSubFive, -300}};
        for (int[] step : steps) {
            int before = shownSeconds(page);
            click(page.findViewById(step[0]));
            idle(1000);
            int change = shownSeconds(page) - before;
            // Up to 5 s of wall time may pass per step, so a change is accepted from delta - 5 to
            // delta. For example, +5 min must show between +295 and +300.
            assertTrue("change " + change + " for " + step[1], change <= step[1] && change >= step[1] - 5);
        }
        // Ten more minutes off what is left of the 8-minute preset would go past zero. The page
        // stops at 0, and the timer's own left time stays within 3 s of zero.
        click(page.findViewById(R.id.btnSubFive));
        click(page.findViewById(R.id.btnSubFive));
        idle(1000);
        assertEquals(0, shownSeconds(page));
        assertTrue(main.mArrTimerRunning.get(0).getLeftTime() > -3000);
    }

    @Test
    public void repeatingPageShowsOnlyStopAndItsLoopCount() throws Exception {
        click(R.id.btnUpDown);
        // Four +15 s taps give 60 s, the shortest time repeat accepts.
        plus15(4);
        click(R.id.cbRepeat);
        click(R.id.btSave);
        View page = page(1);
        assertEquals(View.GONE, page.findViewById(R.id.action).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearStopOnly).getVisibility());
        View ring = page.findViewById(R.id.progress);
        assertEquals(true, field(ring, "mRepeat"));
        // 61 s past a 60 s loop puts the ring into its second loop.
        age(main.mArrTimerRunning.get(0), 61000);
        assertEquals(2, field(ring, "mLoopCount"));
    }

    @Test
    public void stopShowsUndoBarUndoBringsBackAndThreeSecondsCommit() throws Exception {
        startPreset(1);
        startPreset(2);
        Timer pasta = main.mArrTimerRunning.get(1);
        // Stopping removes the page at once, 3 pages down to 2, but keeps the timer for undo and
        // shows the undo bar.
        click(page(2).findViewById(R.id.btnStop));
        assertEquals(2, main.mViewPagerAdapter.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llUndo).getVisibility());
        assertEquals("1 timer stopped", text(R.id.tvDismissCount));

        // Undo puts the very same Timer object back at its old pager position and makes it
        // current.
        click(R.id.btUndo);
        assertEquals(View.GONE, main.findViewById(R.id.llUndo).getVisibility());
        assertEquals(3, main.mViewPagerAdapter.getCount());
        assertEquals(2, main.mViewPager.getCurrentItem());
        assertSame(pasta, main.mArrTimerRunning.get(1));

        click(page(2).findViewById(R.id.btnStop));
        // Idling past three seconds commits the stop. The row leaves the database and the
        // notification falls back to the one remaining timer.
        idle(3100);
        assertEquals(View.GONE, main.findViewById(R.id.llUndo).getVisibility());
        assertNull(DbHelper.getInstance(main).getTimer(pasta.getID()));
        assertEquals("Vegetables", note(Notification.EXTRA_TITLE));
    }

    @Test
    public void backCommitsStopsThenShowsPresetsThenCollapsesThenCloses() throws Exception {
        startPreset(1);
        startPreset(2);
        Timer pasta = main.mArrTimerRunning.get(1);
        click(page(2).findViewById(R.id.btnStop));
        // The first back commits the pending stop at once, without waiting for the undo delay, and
        // stays on the running page.
        main.onBackPressed();
        assertNull(DbHelper.getInstance(main).getTimer(pasta.getID()));
        assertEquals(View.GONE, main.findViewById(R.id.llUndo).getVisibility());
        assertEquals(1, main.mViewPager.getCurrentItem());
        // The next back leaves the running pages for the preset page.
        main.onBackPressed();
        assertEquals(0, main.mViewPager.getCurrentItem());
        click(R.id.btnUpDown);
        // With the panel open, back only collapses it; the idle lets it finish collapsing. Only a
        // back on the preset page with the panel closed finishes the activity.
        main.onBackPressed();
        idle(500);
        assertFalse(main.mSlidingUpPanelLayout.isExpanded());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void beyondTheRunningLimitStartsOpenPurchaseUnlessTheFullSetIsOwned() throws Exception {
        // SLOTS has five entries, so this loop needs max_timer_run to be at most 3.
        int limit = main.getResources().getInteger(R.integer.max_timer_run);
        for (int n = 1; n <= limit + 2; n++) {
            startPreset(n);
        }
        // Only limit + 1 of the limit + 2 taps start a timer. The last tap opens the purchase
        // screen instead.
        assertEquals(limit + 1, main.mArrTimerRunning.size());
        assertEquals(ActivityPurChase.class.getName(), nextScreen());

        // The quick-start panel is held to the same limit and also opens the purchase screen.
        click(R.id.btnUpDown);
        plus15(1);
        click(R.id.btSave);
        assertEquals(limit + 1, main.mArrTimerRunning.size());
        assertEquals(ActivityPurChase.class.getName(), nextScreen());

        // Cleared so that the assertNull below sees only what the next start does.
        shadowOf(main).clearNextStartedActivities();
        // Owning the full set lifts the limit, and the extra timer starts without any screen
        // opening.
        own(R.string.sku_full_set);
        startPreset(limit + 2);
        assertEquals(limit + 2, main.mArrTimerRunning.size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void menuOpensSettingsUpdateProAndAboutUntilEveryPackIsOwned() throws Exception {
        PopupMenu popup = openMenu();
        Menu menu = popup.getMenu();
        int[] titles = {R.string.settings, R.string.update_pro, R.string.about_us};
        Class<?>[] screens = {ActivitySettings.class, ActivityPurChase.class, About.class};
        assertEquals(3, menu.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(main.getString(titles[i]), menu.getItem(i).getTitle());
            // Each item is clicked through the popup's own listener. The intent is peeked before
            // nextScreen consumes it, so AppHost.open can build that screen and check it stays
            // open.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            Intent started = shadowOf(main).peekNextStartedActivity();
            assertEquals(screens[i].getName(), nextScreen());
            assertFalse(AppHost.open(started).isFinishing());
        }

        // Owning the icon pack and image mode still leaves update_pro in the menu. The music pack
        // removes it, which leaves two items.
        own(R.string.sku_icon_pack);
        own(R.string.sku_image_mode);
        assertEquals(3, openMenu().getMenu().size());
        own(R.string.sku_music);
        menu = openMenu().getMenu();
        assertEquals(2, menu.size());
        assertNull(menu.findItem(R.id.mnUpdatePro));
    }

    @Test
    public void leavingKeepsTickerCountingAndReopeningShowsTimers() throws Exception {
        startPreset(1);
        startPreset(2);
        // Two backs take the screen back to closing. The started-service list is cleared first, so
        // the check after the teardown sees only the service started on the way out.
        main.onBackPressed();
        idle(500);
        main.onBackPressed();
        shadowOf(AppHost.app()).clearStartedServices();
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        host.callActivityOnDestroy(main);
        // Tearing the activity down with timers running starts SecTicker.
        assertEquals(SecTicker.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        // Aging still works with the activity gone, because the ticker keeps the notification up
        // to date. The next timer, at about 8:00 minus 60 s, reads 06:xx or 07:00.
        age(main.mArrTimerRunning.get(0), 60000);
        assertTrue(note(Notification.EXTRA_TEXT).matches("2 timers running, next in 0(6:\\d\\d|7:00)"));

        // A new launch rebuilds the pages from the running timers and opens on the first running
        // page.
        main = (ActivityMain) AppHost.launch();
        assertEquals(3, main.mViewPagerAdapter.getCount());
        assertEquals(1, main.mViewPager.getCurrentItem());
        assertEquals("the quick-start bar leaves the page's buttons", View.GONE, main.mSlidingUpPanelLayout.getVisibility());
        assertEquals("Vegetables Pasta", text(page(1), R.id.label) + " " + text(page(2), R.id.label));
    }

    @Test
    public void timerExpiredWhileAwayGoesThroughTickerOnReturn() throws Exception {
        startPreset(1);
        startPreset(2);
        Timer pasta = main.mArrTimerRunning.get(1);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        // Ten minutes of aging runs the 10-minute preset out while the screen is stopped, and the
        // ticker opens TimeOffActivity.
        age(pasta, 10 * 60000);
        assertEquals(TimeOffActivity.class.getName(), nextScreen());

        // Bringing the screen back to the front makes it drop the expired timer's page and row.
        // The idle lets that finish.
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        idle(500);
        assertEquals(2, main.mViewPagerAdapter.getCount());
        assertEquals("the expired timer's own page goes", "Vegetables", text(page(1), R.id.label));
        assertNull(DbHelper.getInstance(main).getTimer(pasta.getID()));
        assertEquals("Vegetables", note(Notification.EXTRA_TITLE));
    }

    // --- helpers ---

    private void startPreset(int n) {
        // Slots live on page 0. From a running page one back returns there, and the idle lets the
        // pager settle before the tap.
        if (main.mViewPager.getCurrentItem() > 0) {
            main.onBackPressed();
            idle(500);
        }
        click(main.findViewById(SLOTS[n - 1]).findViewById(R.id.fram));
    }

    private View page(int index) {
        // Fragment index matches pager position; index 0 is the preset page.
        return main.mArrFragments.get(index).getView();
    }

    private void assertDots(int count, int current) {
        // The indicator's first child holds one dot per page.
        ViewGroup dots = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(count, dots.getChildCount());
        for (int i = 0; i < count; i++) {
            assertEquals(i == current, dots.getChildAt(i).isSelected());
        }
    }

    /** The time a running page shows, in seconds. */
    private static int shownSeconds(View page) {
        // A hidden hour row counts as 0 hours, and tvHour1 shows only for two-digit hours. For
        // example, hour "1", minutes "05" and seconds "09" give 3600 + 300 + 9 = 3909.
        String h = page.findViewById(R.id.llHour).getVisibility() != View.VISIBLE ? "0"
                : (page.findViewById(R.id.tvHour1).getVisibility() == View.VISIBLE ? text(page, R.id.tvHour1) : "")
                + text(page, R.id.tvHour2);
        int m = Integer.parseInt(text(page, R.id.tvMin1) + text(page, R.id.tvMin2));
        int s = Integer.parseInt(text(page, R.id.tvSec1) + text(page, R.id.tvSec2));
        return Integer.parseInt(h) * 3600 + m * 60 + s;
    }

    private static void age(Timer timer, long ms) {
        // The app measures time from the start time against the wall clock. Moving the start back
        // has the same effect as that much time passing, and the idle lets the next tick redraw.
        timer.setStartTime(timer.getStartTime() - ms);
        idle(1000);
    }

    private PopupMenu openMenu() {
        click(R.id.btnMore);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private String nextScreen() {
        // getNextStartedActivity removes the entry it returns, so successive calls walk through
        // the started screens in order.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** The store reports the SKU owned; the app records it as it does at start. */
    private void own(int skuRes) throws InterruptedException {
        String sku = main.getString(skuRes);
        AppHost.billing.setOwned(sku);
        BillingHelper.recheckPurchase(AppHost.app());
        // Polls up to 100 rounds, idling and sleeping 50 ms each, until the purchase shows as
        // recorded. It does not fail on timeout; a later assertion does.
        for (int i = 0; i < 100 && BillingHelper.getPurchased(main, sku) != BillingHelper.STATE_PURCHASED; i++) {
            idle(10);
            Thread.sleep(50);
        }
        idle(10);
    }

    private static String note(String key) {
        // Reads the ticker's last foreground notification. String.valueOf turns a missing extra
        // into "null" instead of throwing.
        return String.valueOf(shadowOf(AppHost.ticker).getLastForegroundNotification().extras.getCharSequence(key));
    }

    private void plus15(int times) throws Exception {
        CircularTimePicker dial = (CircularTimePicker) main.findViewById(R.id.timePicker);
        // Centre of the dial's add area; each down and up pair there adds 15 s.
        Rect r = (Rect) field(dial, "mAddRect");
        for (int i = 0; i < times; i++) {
            touch(dial, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(dial, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
    }

    /** Touches the dial at an angle (degrees from 12 o'clock) and a fraction of its radius. */
    private static void touchDial(CircularTimePicker dial, int action, int degrees, float radius) throws Exception {
        // x = cx + r·sin a and y = cy − r·cos a, with screen y growing downward, so 0° points
        // straight up. A radius of 0 gives the exact centre.
        Rect d = (Rect) field(dial, "mDialRect");
        float r = d.width() / 2f * radius;
        double a = Math.toRadians(degrees);
        touch(dial, action, (float) (d.exactCenterX() + r * Math.sin(a)), (float) (d.exactCenterY() - r * Math.cos(a)));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0, which is enough for the dial's
        // touch handling.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not on
        // its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void click(int id) {
        click(main.findViewById(id));
    }

    private static void click(View v) {
        // performClick returns false when no click listener is set, so a dead button fails the
        // test here.
        assertTrue(v.performClick());
        idle(500);
    }

    private static void idle(long ms) {
        // Advances only the looper's clock, running posted and delayed work that falls due. The
        // wall clock the timers read does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        // Searches the whole decor view, so views outside the activity's content are found too.
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
