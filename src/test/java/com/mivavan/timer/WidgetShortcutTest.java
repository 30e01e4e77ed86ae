/*
 * Plays the launcher and the user against the widget and shortcut code under Robolectric. Widgets
 * are created through the shadow AppWidgetManager, set up in CreateWidgetActvity by synthetic taps
 * on the time picker's dial, and tapped by passing the PendingIntent saved on the widget's click
 * view straight to AppHost.ticker. Shortcuts come from CreateShortcutActvity's result intent and
 * are launched through StartShortcutActivity. Results are read back through DbHelper rows, widget
 * views, toasts and the intents each activity started. The main looper is paused, so idle()
 * advances it by hand, and wall-clock times are shifted in the database instead.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Shared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The home-screen widget and the launcher shortcuts. The run plays the launcher: it
 * places widgets, starts their setup screen, hands the widget's click intent to SecTicker and
 * starts the shortcut list and the shortcuts it returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WidgetShortcutTest {

    /**
     * Shadowed widget manager: it creates widgets and returns the view each one currently shows.
     */
    private AppWidgetManager mAwm;
    private DbHelper mDb;

    @Before
    public void setUp() {
        // Dropping the shared singletons first keeps state from an earlier test out of this one.
        AppHost.freshInstall();
        AppHost.install();
        mAwm = AppWidgetManager.getInstance(AppHost.app());
        mDb = DbHelper.getInstance(AppHost.app());
        // The user has opened the app once, so the presets hold ids 1 to 9.
        AppHost.launch();
    }

    // ---- jobs ----

    @Test
    public void job1_widgetSetupStoresTimerAndDrawsWidget() throws Exception {
        int id = placeWidget();
        Activity setup = configure(id);
        View picker = setup.findViewById(R.id.timePicker);
        assertTrue(((TextView) setup.findViewById(R.id.btSound)).getText().length() > 0);
        // A tap in the dial's centre opens the icon picker for a result; nextStarted also clears
        // the queue, so later checks see only new starts.
        tap(picker, dial(picker).centerX(), dial(picker).centerY());
        assertEquals(PickIconActivity.class.getName(), nextStarted(setup));

        // With no time set, OK only shows the empty-time toast.
        setup.findViewById(R.id.btOk).performClick();
        assertEquals(setup.getString(R.string.empty_time), ShadowToast.getTextOfLatestToast());
        // Repeat is switched on before setting 15 s, so the next OK hits the one-minute repeat
        // rule and the screen stays open.
        setup.findViewById(R.id.ibtRepeat).performClick();
        tapPlus(picker); // 0:15
        setup.findViewById(R.id.btOk).performClick();
        assertEquals(setup.getString(R.string.repeat_time_not_less_than_1_min), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());

        // Adding 15 min to the 15 s gives 15:15, which passes both rules.
        tapQuarterHour(picker); // 15:15
        ((TextView) setup.findViewById(R.id.edtLabel)).setText(" Tea ");
        AppHost.screenshot(setup, "target/widget_setup.png");
        setup.findViewById(R.id.btOk).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget id maps to a timer type, and the type maps to the stored timer. 15 min 15 s
        // is 915 s, or 915000 ms.
        Timer stored = mDb.getTimerHasType(mDb.getWidgetTimerType(id));
        assertEquals(915000, stored.getTime());
        assertTrue(stored.isRepeat());
        // The label is stored and shown without its surrounding spaces.
        assertEquals("Tea", text(widget(id), R.id.tvLabel));
        assertShows(widget(id), "15", "m 15s", R.drawable.widget_start);
        // In icon mode, the picture is drawn in the light theme's time colour.
        assertTrue("icon in the time colour", onlyInColour(widget(id), color(R.color.widget_icon_time_light)));
        drawWidget(id, "target/widget_idle.png");

        // A second widget whose setup is cancelled gets no type, so its lookup returns -1.
        int other = placeWidget();
        Activity cancelled = configure(other);
        cancelled.findViewById(R.id.btCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(-1, mDb.getWidgetTimerType(other));
    }

    @Test
    public void imageModeSetupPicksAnImageAndTheWidgetShowsIt() {
        // Graphic mode 1 makes the dial centre open the image picker instead of the icon picker.
        PrefHelper.getInstance(AppHost.app()).setGraphic(1);
        int id = placeWidget();
        Activity setup = configure(id);
        View picker = setup.findViewById(R.id.timePicker);
        tap(picker, dial(picker).centerX(), dial(picker).centerY());
        assertEquals(PickImageActivity.class.getName(), nextStarted(setup));
        tapQuarterHour(picker);
        setup.findViewById(R.id.btOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // An image keeps its own colours, so the single-colour check fails.
        assertFalse("image in its own colours", onlyInColour(widget(id), color(R.color.widget_icon_time_light)));
    }

    @Test
    public void job2_tappingWidgetStartsCountsDownAndStops() throws Exception {
        int id = addWidget("Tea");
        long type = mDb.getWidgetTimerType(id);
        tapWidget(id);
        assertEquals(AppHost.app().getString(R.string.start_timer, "Tea"), ShadowToast.getTextOfLatestToast());
        ArrayList<Timer> running = mDb.getRunningTimersOfSameType(type);
        assertEquals(1, running.size());
        // The app reads the wall clock, which the paused looper does not move: start 3 s earlier.
        Timer copy = running.get(0);
        copy.setStartTime(copy.getStartTime() - 3000);
        mDb.insertOrUpdateItem(copy);
        // One idle second lets the widget redraw from the changed row. 915 s minus the 3 s, give
        // or take a second of rounding and elapsed time, gives 910 to 912.
        idle(1);
        int left = shownSeconds(widget(id));
        assertTrue("shown " + left, left >= 910 && left <= 912);
        // The small text is not checked while running because its seconds move; the state icon
        // turns to stop.
        assertShows(widget(id), "15", null, R.drawable.widget_stop);
        drawWidget(id, "target/widget_running.png");

        // A second tap stops the copy, and the widget goes back to the full duration with the
        // start icon.
        tapWidget(id);
        assertTrue(mDb.getRunningTimersOfSameType(type).isEmpty());
        assertShows(widget(id), "15", "m 15s", R.drawable.widget_start);
        // Idling two more seconds shows that nothing keeps counting down after the stop.
        idle(2);
        assertShows(widget(id), "15", "m 15s", R.drawable.widget_start);
    }

    @Test
    public void job3_removingWidgetDeletesItsTimerAndRow() {
        int id = addWidget("Tea");
        long type = mDb.getWidgetTimerType(id);
        int presets = mDb.getAllItems().size();
        // The provider is called as the system calls it on removal, with the deleted id.
        shadowOf(mAwm).getAppWidgetProviderFor(id).onDeleted(AppHost.app(), new int[] {id});
        assertEquals(-1, mDb.getWidgetTimerType(id));
        assertNull(mDb.getTimerHasType(type));
        // getAllItems counted the widget's timer too, so the count drops by exactly one.
        assertEquals(presets - 1, mDb.getAllItems().size());
    }

    @Test
    public void job4_themeChangeRedrawsIdleWidgetsDark() {
        int id = addWidget("Tea");
        assertEquals(color(R.color.widget_icon_time_light), ((TextView) widget(id).findViewById(R.id.tvTimeBig)).getCurrentTextColor());
        Activity settings = AppHost.start(ActivitySettings.class, new Intent(AppHost.app(), ActivitySettings.class));
        // Choosing the dark theme in settings must redraw already placed idle widgets in the dark
        // time colour, without a new tap.
        settings.findViewById(R.id.rdoDark).performClick();
        assertEquals(color(R.color.widget_icon_time_dark), ((TextView) widget(id).findViewById(R.id.tvTimeBig)).getCurrentTextColor());
        assertShows(widget(id), "15", "m 15s", R.drawable.widget_start);
    }

    @Test
    public void job5_shortcutListReturnsNamedShortcutWithPicture() throws Exception {
        Intent result = pickShortcut(R.id.icl9);
        Timer exam = mDb.getTimer(9);
        // The name is the duration followed by the label. It reads 1:30:00 for an hour or more,
        // and 8:00 for preset 1 below.
        assertEquals("1:30:00 " + exam.getLabel(), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent start = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartShortcutActivity.class.getName(), start.getComponent().getClassName());
        // The shortcut carries only the preset id under Timer.INFO; the timer is looked up when
        // the shortcut is launched.
        assertEquals(9, start.getIntExtra(Timer.INFO, -1));

        Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        save(icon, "target/shortcut_icon.png");
        int size = AppHost.app().getResources().getDimensionPixelSize(R.dimen.shortcut);
        assertEquals(size, icon.getWidth());
        Bitmap launcher = ((BitmapDrawable) AppHost.app().getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
        // The icon is square at the shortcut size and differs from the launcher icon scaled to
        // that size, which rules out the fallback picture.
        assertFalse("fell back to the launcher icon", icon.sameAs(Bitmap.createScaledBitmap(launcher, size, size, false)));

        assertEquals("8:00 " + mDb.getTimer(1).getLabel(),
                pickShortcut(R.id.icl1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void job6_launchingShortcutRunsPresetOnMainScreen() {
        Intent shortcut = pickShortcut(R.id.icl1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Activity shown = AppHost.start(StartShortcutActivity.class, shortcut);
        assertEquals(ActivityMain.class, shown.getClass());
        ArrayList<Timer> running = mDb.getAllItemsRunning();
        assertEquals(1, running.size());
        assertEquals(mDb.getTimer(1).getLabel(), running.get(0).getLabel());
        // The running timer is a copy; the preset row itself stays.
        assertNotNull("preset row kept", mDb.getTimer(1));
        assertEquals(2, ((ActivityMain) shown).mViewPager.getAdapter().getCount());
        assertEquals(mDb.getTimer(1).getLabel(), text(shown.getWindow().getDecorView(), R.id.label));
        // The ticker service's foreground notification carries the running timer's label as its
        // title.
        assertEquals(mDb.getTimer(1).getLabel(),
                shadowOf(AppHost.ticker).getLastForegroundNotification().extras.getString("android.title"));
    }

    // ---- rules ----

    @Test
    public void runningLimitOpensPurchaseFromWidgetAndShortcut() {
        Intent shortcut = pickShortcut(R.id.icl1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        int limit = AppHost.app().getResources().getInteger(R.integer.max_timer_run);
        for (int i = 0; i <= limit; i++) {
            // Starting the shortcut limit + 1 times succeeds every time; the next start is the one
            // refused.
            AppHost.start(StartShortcutActivity.class, shortcut);
        }
        assertEquals(limit + 1, mDb.getAllItemsRunning().size());
        // Clears the starts recorded so far, so nextStarted sees only what the blocked attempt
        // starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();

        Activity blocked = Robolectric.buildActivity(StartShortcutActivity.class, shortcut).setup().get();
        assertEquals(ActivityPurChase.class.getName(), nextStarted(blocked));
        int id = addWidget("Tea");
        tapWidget(id);
        // The widget tap is refused too; its purchase start is read through the same app-wide
        // queue, and nothing new runs.
        assertEquals(ActivityPurChase.class.getName(), nextStarted(blocked));
        assertEquals(limit + 1, mDb.getAllItemsRunning().size());

        // A shortcut to a preset that is gone starts nothing.
        Activity unknown = Robolectric.buildActivity(StartShortcutActivity.class,
                new Intent(shortcut).putExtra(Timer.INFO, 4711)).setup().get();
        // It finishes at once and, going by nextStarted, opens nothing.
        assertTrue(unknown.isFinishing());
        assertNull(nextStarted(unknown));
    }

    @Test
    public void toggleStopsTheCopyWithLeastTimeLeft() {
        int id = addWidget("Tea");
        long type = mDb.getWidgetTimerType(id);
        Timer stored = mDb.getTimerHasType(type);
        long now = System.currentTimeMillis();
        int[] ids = new int[3];
        long[] left = {30000, 10000, 50000};
        for (int i = 0; i < 3; i++) {
            // Sets start = now - duration + left, giving copies with 30 s, 10 s and 50 s left.
            stored.setStartTime(now - stored.getTime() + left[i]);
            ids[i] = mDb.insert(stored);
        }
        // A tap stops only the copy closest to its end, the one with 10 s left.
        tapWidget(id);
        assertNotNull(mDb.getTimer(ids[0]));
        assertNull(mDb.getTimer(ids[1]));
        assertNotNull(mDb.getTimer(ids[2]));
    }

    @Test
    public void widgetTimeShowsHoursOrMinutesLeftOrDuration() {
        Timer t = new Timer();
        t.setIcon(Shared.parseResourceToUri(AppHost.app(), "ic_alarm_clock"));
        t.setTime(3725000); // idle 1 h 2 min 5 s: hours and minutes
        // 3725000 ms is 1 h 2 min 5 s. With an hour or more, the big text shows hours and the
        // small text shows minutes, and the seconds are dropped.
        assertShows(apply(t), "1", "h 02m", R.drawable.widget_start);
        t.setTime(3600000);
        assertShows(apply(t), "1", "h 00m", R.drawable.widget_start);
        t.setTime(600000); // running 10 min, 4 min 30.5 s gone: minutes and seconds left
        t.setStartTime(System.currentTimeMillis() - 270500);
        // 600000 - 270500 = 329500 ms left, which is 5 min 29.5 s and shows as 5 m 29 s with the
        // half second dropped.
        assertShows(apply(t), "5", "m 29s", R.drawable.widget_stop);
        t.setStartTime(System.currentTimeMillis() - 700000); // overdue: the duration again
        // Past its end, the running widget shows the full duration again but keeps the stop icon.
        assertShows(apply(t), "10", "m 00s", R.drawable.widget_stop);
    }

    @Test
    public void widgetLabelIsShortenedToFitWithDots() {
        Timer t = new Timer();
        t.setIcon(Shared.parseResourceToUri(AppHost.app(), "ic_alarm_clock"));
        t.setTime(60000);
        t.setLabel("Tea");
        assertEquals("Tea", text(apply(t), R.id.tvLabel));
        t.setLabel("");
        // An empty label hides the view entirely.
        assertEquals(View.GONE, apply(t).findViewById(R.id.tvLabel).getVisibility());

        String label = "Boil the potatoes for the whole family";
        t.setLabel(label);
        String shown = text(apply(t), R.id.tvLabel);
        // A long label is cut and ends with three dots, and the kept part must be a prefix of the
        // label.
        assertTrue(shown, shown.endsWith("...") && shown.length() > 3);
        String prefix = shown.substring(0, shown.length() - 3);
        assertTrue(shown, label.startsWith(prefix));
        float max = AppHost.app().getResources().getDimension(R.dimen.widget_label_max_width);
        assertTrue(shown, width(shown) <= max);
        // The cut is the longest that fits: the shown text stays within the max width, and one
        // more character plus dots would not. Both are measured at the widget's label size.
        assertTrue(shown, width(label.substring(0, prefix.length() + 1) + "...") > max);
    }

    // ---- the launcher's part ----

    private int placeWidget() {
        // Uses the light widget layout; the returned id is the widget id used everywhere else.
        return shadowOf(mAwm).createWidget(TimerWidgetProvider.class, R.layout.layout_widget_light);
    }

    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Starts the setup screen with the configure action and the widget id, as a launcher does
        // on placement.
        return AppHost.start(CreateWidgetActvity.class, intent);
    }

    /** Places a widget and sets it up as a 15 min 15 s one-shot timer. */
    private int addWidget(String label) {
        // 15 s from the plus corner, then 15 min from the ring, give 915 s; repeat stays off.
        int id = placeWidget();
        Activity setup = configure(id);
        View picker = setup.findViewById(R.id.timePicker);
        tapPlus(picker);
        tapQuarterHour(picker);
        ((TextView) setup.findViewById(R.id.edtLabel)).setText(label);
        setup.findViewById(R.id.btOk).performClick();
        return id;
    }

    /** Hands the widget's click intent to SecTicker, as the system does for a tap. */
    private void tapWidget(int id) {
        View forClick = widget(id).findViewById(R.id.forClick);
        // The pending intent is kept on the view under the framework's internal tag. Its saved
        // intent goes straight to onStartCommand, bypassing system delivery.
        PendingIntent pi = (PendingIntent) forClick.getTag(com.android.internal.R.id.pending_intent_tag);
        AppHost.ticker.onStartCommand(shadowOf(pi).getSavedIntent(), 0, 1);
        // Runs posted work without moving the clock, so the widget update lands before the checks.
        idle(0);
    }

    private Intent pickShortcut(int slot) {
        Activity list = AppHost.start(CreateShortcutActvity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        // Clicking the slot's frame picks that preset, and the list returns its result intent.
        list.findViewById(slot).findViewById(R.id.fram).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    // ---- helpers ----

    private View widget(int id) {
        return shadowOf(mAwm).getViewFor(id);
    }

    private View apply(Timer t) {
        // Builds the widget's remote views from a timer alone and inflates them, so the display
        // rules are tested without a placed widget or a database row.
        return t.genWidget(AppHost.app()).apply(AppHost.app(), new FrameLayout(AppHost.app()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertShows(View w, String big, String small, int stateRes) {
        assertEquals(big, text(w, R.id.tvTimeBig));
        if (small != null) assertEquals(small, text(w, R.id.tvTimeSmall));
        ImageView state = (ImageView) w.findViewById(R.id.ivState);
        // The state icon is compared by the resource it was created from, not by its pixels.
        assertEquals(stateRes, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    /** Minutes and seconds the widget shows, in seconds. */
    private static int shownSeconds(View w) {
        String small = text(w, R.id.tvTimeSmall);
        // Reads the big text as minutes and the digits of the small text as seconds: 15 and m 12s
        // give 912. This holds only while the widget shows minutes and seconds.
        return Integer.parseInt(text(w, R.id.tvTimeBig)) * 60
                + Integer.parseInt(small.replaceAll("[^0-9]", ""));
    }

    private static float width(String s) {
        Paint paint = new Paint();
        // Measured at the widget label's text size, in pixels of the text bounds.
        paint.setTextSize(AppHost.app().getResources().getDimension(R.dimen.widget_label_size));
        Rect bounds = new Rect();
        paint.getTextBounds(s, 0, s.length(), bounds);
        return bounds.width();
    }

    /** Whether every opaque pixel of the widget's picture has this colour. */
    private static boolean onlyInColour(View w, int colour) {
        Bitmap b = ((BitmapDrawable) ((ImageView) w.findViewById(R.id.ivIcon)).getDrawable()).getBitmap();
        int opaque = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // Pixels that are not fully opaque, such as soft edges, are skipped.
                if (p >>> 24 != 0xFF) continue;
                opaque++;
                if (p != colour) return false;
            }
        }
        // A picture with no opaque pixel does not count as single-coloured.
        return opaque > 0;
    }

    private static int color(int res) {
        return AppHost.app().getResources().getColor(res);
    }

    private static String nextStarted(Activity a) {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // Clearing after each read keeps later checks from seeing an older start.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        return next == null ? null : next.intent.getComponent().getClassName();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Rect dial(View picker) {
        try {
            // The dial bounds are private to the picker and are read by reflection; if the field
            // is missing, this throws IllegalStateException.
            Field f = picker.getClass().getDeclaredField("mDialRect");
            f.setAccessible(true);
            return (Rect) f.get(picker);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dial's "+" corner adds 15 s. */
    private static void tapPlus(View picker) {
        Rect d = dial(picker);
        // Staying 4 px inside the top-right corner keeps the touch within the dial.
        tap(picker, d.right - 4, d.top + 4);
    }

    /** A tap on the minute ring at three o'clock sets 15 minutes. */
    private static void tapQuarterHour(View picker) {
        Rect d = dial(picker);
        // The right edge on the centre line is three o'clock on the minute ring.
        tap(picker, d.right - 4, d.centerY());
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, are dispatched straight to the picker as a
        // tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the widget as a launcher cell of 250 x 72 dp over a wallpaper colour. */
    private void drawWidget(int id, String path) throws Exception {
        View w = widget(id);
        float density = AppHost.app().getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 2 this is 500 x 144.
        int width = (int) (250 * density), height = (int) (72 * density);
        // The widget view must be measured and laid out before drawing, or it has no size.
        w.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        w.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is filled first so transparent parts of the widget show against it.
        canvas.drawColor(0xFF5B7A99);
        w.draw(canvas);
        save(bitmap, path);
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closing in finally releases the file even when compress throws.
            out.close();
        }
    }
}
