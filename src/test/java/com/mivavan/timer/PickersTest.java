package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.util.Cache;
import com.mivavan.timer.util.Shared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sound, icon and image pickers, opened from the quick-timer panel and the widget
 * setup screen, with a media store of this test's own rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PickersTest {

    /** The media store's audio rows: uri segment, id, title, path, duration, kind. */
    private static final Object[][] MEDIA = {
            {"internal", 1, "Beep", "/system/media/audio/alarms/Beep.ogg", 500L, "is_alarm"},
            {"internal", 2, "Cesium", "/system/media/audio/alarms/Cesium.ogg", 3725000L, "is_alarm"},
            {"internal", 3, "Andromeda", "/system/media/audio/ringtones/Andromeda.ogg", 27000L, "is_ringtone"},
            {"internal", 4, "Jingle", "/system/media/audio/ui/Jingle.ogg", 29999L, "is_music"},
            {"internal", 5, "Overture", "/system/media/audio/Overture.ogg", 30000L, "is_music"},
            {"external", 6, "Night drive", "/sdcard/Music/Night drive.mp3", 245000L, "is_music"},
    };

    /**
     * The request intent of the picker opened last. back needs it to deliver the picker's result
     * to the caller.
     */
    private Intent asked;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // SoundHelper reads it on first use (TestWonderTimerApplication dropped the last one).
        MediaStoreRows.register(MEDIA);
    }

    @Test
    public void ringPageReturnsTheChosenSound() throws Exception {
        ActivityMain main = openPanel();
        main.findViewById(R.id.btnSound).performClick();
        Activity picker = opened(main);
        AppHost.screenshot(picker, "target/pick_sound.png");
        ExpandableListView ring = (ExpandableListView) picker.findViewById(R.id.expandableListView1);
        assertTrue(texts(ring).containsAll(Arrays.asList("Alarm", "Ringtone", "Andromeda", "0 min 27 sec")));
        // With nothing chosen yet, the picker marks Beep as the current sound.
        assertTrue(checked(row(ring, "Beep")));
        click(ring, row(ring, "Silent"));
        assertTrue(checked(row(ring, "Silent")));
        assertFalse(checked(row(ring, "Beep")));
        // The picker's result reaches the panel only through back, so the button shows the new
        // title after it.
        back(main, picker);
        assertEquals("Silent", soundButton(main));

        main.findViewById(R.id.btnSound).performClick();
        picker = opened(main);
        ring = (ExpandableListView) picker.findViewById(R.id.expandableListView1);
        assertTrue(checked(row(ring, "Silent")));
        click(ring, row(ring, "Andromeda"));
        back(main, picker);
        assertEquals("Andromeda", soundButton(main));
        // Starting the timer stores the chosen sound's path on the running row.
        start(main);
        Timer running = DbHelper.getInstance(main).getAllItemsRunning().get(0);
        assertEquals("/system/media/audio/ringtones/Andromeda.ogg", running.getRingtone().getPath());
    }

    @Test
    public void musicNeedsThePackAndClearsTheRingChoice() throws Exception {
        ActivityMain main = openPanel();
        main.findViewById(R.id.btnSound).performClick();
        Activity picker = opened(main);
        ExpandableListView ring = (ExpandableListView) picker.findViewById(R.id.expandableListView1);
        ListView music = musicPage(picker);
        click(music, row(music, "Overture"));
        // Without the music pack, a music tap opens the purchase screen and leaves the row
        // unselected.
        assertEquals(ActivityPurChase.class.getName(), next(picker).intent.getComponent().getClassName());
        assertFalse(row(music, "Overture").isActivated());

        own(R.string.sku_music);
        click(music, row(music, "Overture"));
        assertTrue(row(music, "Overture").isActivated());
        // Choosing music clears the ring page's radio buttons. The next steps check the other
        // direction: a ring choice clears the music selection.
        assertFalse(checked(row(ring, "Beep")));
        page(picker, 0);
        click(ring, row(ring, "Cesium"));
        assertFalse(row(musicPage(picker), "Overture").isActivated());
        click(music, row(music, "Overture"));
        AppHost.screenshot(picker, "target/pick_music.png");
        back(main, picker);
        assertEquals("Overture", soundButton(main));
    }

    @Test
    public void freeIconReturnsAndPaidIconOpensPurchase() throws Exception {
        ActivityMain main = openPanel();
        View dial = main.findViewById(R.id.timePicker);
        // Tapping the dial's centre opens the icon picker; waitForLoads lets the icon bitmaps
        // arrive.
        tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f);
        Activity picker = opened(main);
        waitForLoads();
        AppHost.screenshot(picker, "target/pick_icon.png");
        GridView grid = (GridView) picker.findViewById(R.id.grid);
        // LinkedHashSet drops repeated texts but keeps their order, so the grid's headers must
        // read Free, then Paid.
        assertEquals(Arrays.asList("Free", "Paid"), new ArrayList<String>(new LinkedHashSet<String>(texts(grid))));
        // Icon 12 is paid. Tapping it opens the purchase screen and keeps the picker open.
        clickIcon(grid, 12);
        assertEquals(ActivityPurChase.class.getName(), next(picker).intent.getComponent().getClassName());
        assertFalse(picker.isFinishing());
        clickIcon(grid, 3);
        back(main, picker);
        Uri fish = Shared.parseResourceToUri(main, "ic_fish");
        assertEquals(fish, main.mItem.getIcon());
        assertTrue(shown(dial).sameAs(Shared.getImageBitmap(main, fish)));
    }

    @Test
    public void imageModePicksARoundImage() throws Exception {
        // Image mode needs both the purchase and the graphic setting of 1 before the dial opens
        // the image grid.
        own(R.string.sku_image_mode);
        PrefHelper.getInstance(AppHost.app()).setGraphic(1);
        ActivityMain main = openPanel();
        View dial = main.findViewById(R.id.timePicker);
        tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f);
        Activity picker = opened(main);
        waitForLoads();
        AppHost.screenshot(picker, "target/pick_image.png");
        GridView grid = (GridView) picker.findViewById(R.id.gridImage);
        // Cell 0 carries the check mark as the current choice; cell 5 is the bike image.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.check).getVisibility());
        click(grid, grid.getChildAt(5));
        back(main, picker);
        Uri bike = Shared.parseResourceToUri(main, "image_bike");
        assertEquals(bike, main.mItem.getImageUri());
        assertRoundBike(shown(dial));
        start(main);
        assertRoundBike(shown(main.findViewById(R.id.progress)));
    }

    @Test
    public void widgetSetupTakesThePickedSoundAndImage() throws Exception {
        own(R.string.sku_image_mode);
        PrefHelper.getInstance(AppHost.app()).setGraphic(1);
        // Widget id 7 comes with the configure action.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity setup = AppHost.start(CreateWidgetActvity.class, configure);
        setup.findViewById(R.id.btSound).performClick();
        Activity picker = opened(setup);
        ExpandableListView ring = (ExpandableListView) picker.findViewById(R.id.expandableListView1);
        click(ring, row(ring, "Cesium"));
        back(setup, picker);
        assertEquals("Cesium", ((Button) setup.findViewById(R.id.btSound)).getText().toString());

        View dial = setup.findViewById(R.id.timePicker);
        tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f);
        picker = opened(setup);
        GridView grid = (GridView) picker.findViewById(R.id.gridImage);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.check).getVisibility());
        click(grid, grid.getChildAt(5));
        back(setup, picker);
        assertRoundBike(shown(dial));
    }

    @Test
    public void soundGroupsAndMusicLengthsComeFromTheMediaStore() throws Exception {
        Activity picker = AppHost.start(PickSoundActivity.class, new Intent());
        // "Silent" appears twice, once as a group and once as its row. Lengths round up and split
        // into units: 500 ms shows as 1 sec, and 3725000 ms is 3600 + 120 + 5 s. The 29999 ms
        // track is left off the music page, while the 30000 ms one shows.
        assertEquals(Arrays.asList("Silent", "Silent", "Alarm", "Beep", "0 min 1 sec", "Cesium",
                "1 hr 2 min 5 sec", "Ringtone", "Andromeda", "0 min 27 sec"),
                texts(picker.findViewById(R.id.expandableListView1)));
        assertEquals(Arrays.asList("Overture", "0 min 30 sec", "Night drive", "4 min 5 sec"),
                texts(musicPage(picker)));
    }

    @Test
    public void soundPickerStillClearsTheOtherPageAfterRotation() throws Exception {
        // recreate rebuilds the picker as a rotation does, before the click.
        Activity picker = Robolectric.buildActivity(PickSoundActivity.class, new Intent()).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        ExpandableListView ring = (ExpandableListView) picker.findViewById(R.id.expandableListView1);
        click(ring, row(ring, "Cesium"));
        assertTrue(checked(row(ring, "Cesium")));
    }

    @Test
    public void iconsPastMaxIconPackAreLocked() throws Exception {
        int max = AppHost.app().getResources().getInteger(R.integer.max_icon_pack);
        Activity picker = AppHost.start(PickIconActivity.class, new Intent());
        // With no pack owned, tapping the icon at index max is accepted and closes the picker.
        // Once the icon pack is owned, the one at max + 1 is too.
        clickIcon((GridView) picker.findViewById(R.id.grid), max);
        assertTrue(picker.isFinishing());

        own(R.string.sku_icon_pack);
        picker = AppHost.start(PickIconActivity.class, new Intent());
        clickIcon((GridView) picker.findViewById(R.id.grid), max + 1);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void fullSetUnlocksPaidIconsAndMusic() throws Exception {
        own(R.string.sku_full_set);
        Activity picker = AppHost.start(PickIconActivity.class, new Intent());
        // The full set covers paid icons, here ic_gift at index 19, and paid music. The music pick
        // returns its path without any purchase screen.
        clickIcon((GridView) picker.findViewById(R.id.grid), 19);
        assertEquals(Shared.parseResourceToUri(picker, "ic_gift"), shadowOf(picker).getResultIntent().getData());

        picker = AppHost.start(PickSoundActivity.class, new Intent());
        ListView music = musicPage(picker);
        click(music, row(music, "Night drive"));
        assertNull(next(picker));
        RingtoneInfo chosen = shadowOf(picker).getResultIntent().getParcelableExtra("sound_INFO");
        assertEquals("/sdcard/Music/Night drive.mp3", chosen.getPath());
    }

    @Test
    public void cacheLoadsEachKeyOnce() throws Exception {
        Context app = AppHost.app();
        Cache cache = new Cache(1 << 20, 80, 80);
        ImageView view = new ImageView(app);
        Uri fish = Shared.parseResourceToUri(app, "ic_fish");
        int[] loads = {0};
        Runnable loaded = () -> loads[0]++;
        // A first call with true as the fourth argument runs no callback. Two further calls for
        // the same key, with false, run it once between them, and a call after that runs none. The
        // view then shows the cached bitmap itself.
        cache.loadBitmap(app, fish, view, true, loaded, true);
        waitForLoads();
        assertEquals(0, loads[0]);
        cache.loadBitmap(app, fish, view, false, loaded, true);
        cache.loadBitmap(app, fish, view, false, loaded, true);
        waitFor(() -> loads[0] > 0);
        waitForLoads();
        assertEquals(1, loads[0]);
        cache.loadBitmap(app, fish, view, false, loaded, true);
        waitForLoads();
        assertEquals(1, loads[0]);
        assertSame(cache.getBitmapFromCache(fish), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static ActivityMain openPanel() {
        ActivityMain main = (ActivityMain) AppHost.launch();
        // Opens the quick-timer panel on a freshly launched main screen.
        main.findViewById(R.id.btnUpDown).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the dial's "+15s" label, then Start. */
    private static void start(ActivityMain main) throws Exception {
        View dial = main.findViewById(R.id.timePicker);
        Rect add = (Rect) field(dial, "mAddRect");
        tap(dial, add.exactCenterX(), add.exactCenterY());
        main.findViewById(R.id.btSave).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String soundButton(Activity main) {
        return ((Button) main.findViewById(R.id.btnSound)).getText().toString();
    }

    private static ListView musicPage(Activity picker) {
        // Swipes to the music page first, so the list has laid-out rows to find.
        page(picker, 1);
        return (ListView) picker.findViewById(R.id.lvSounds);
    }

    /** Swipes the pager to the page, as a finger would. */
    private static void page(Activity picker, int page) {
        ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
        if (pager.getCurrentItem() == page) return;
        // To reach page 1 the finger moves left from x 300 to x 60 in ten 10 ms steps; to reach
        // page 0 it moves right. The one-second idle lets the pager settle.
        float from = page == 1 ? 300 : 60, to = page == 1 ? 60 : 300;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ShadowActivity.IntentForResult next(Activity activity) {
        // The idle first lets a posted startActivity call land before the started intent is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The picker the caller started for result. */
    private Activity opened(Activity caller) {
        // Keeps the request intent for the back call that delivers this picker's result.
        asked = next(caller).intent;
        return AppHost.open(asked);
    }

    /** Back on the picker (unless it closed itself); its result goes to the caller. */
    private void back(Activity caller, Activity picker) {
        // A picker may already have finished itself after a pick, and then back is skipped. Its
        // result code and intent are passed to the caller either way.
        if (!picker.isFinishing()) picker.onBackPressed();
        ShadowLooper.idleMainLooper();
        shadowOf(caller).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void own(int sku) throws InterruptedException {
        String name = AppHost.app().getString(sku);
        AppHost.billing.setOwned(name);
        BillingHelper.recheckPurchase(AppHost.app());
        // Waits up to 500 rounds of 10 ms for the purchase to be recorded; on timeout it returns
        // without failing.
        waitFor(() -> BillingHelper.getPurchased(AppHost.app(), name) == BillingHelper.STATE_PURCHASED);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets background loads finish and their results reach the main thread. */
    private static void waitForLoads() throws InterruptedException {
        // Twenty rounds of idle and 25 ms sleep, about half a second of real time.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, which reads as a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void click(AbsListView list, View row) {
        int pos = list.getPositionForView(row);
        // Passes the row's real position and id, so item-click listeners get the same arguments as
        // from a real tap.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the grid cell of the n-th icon (header and filler cells hold no icon). */
    private static void clickIcon(GridView grid, int n) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Header and filler cells return null items and are skipped, and n counts down only on
            // icon cells. For example, n = 0 picks the first icon cell. Only laid-out children are
            // searched.
            if (grid.getItemAtPosition(grid.getFirstVisiblePosition() + i) != null && n-- == 0) {
                click(grid, grid.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("icon not shown");
    }

    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tvSoundTitle);
            // Only laid-out children are searched, so a row scrolled out of view fails with "not
            // shown".
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown");
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.cbSound)).isChecked();
    }

    /** The texts shown, in order; the grid's header cells keep their header view as tag. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // Walks the views depth-first. Radio buttons and views that are not VISIBLE add nothing,
        // and a TextView kept as a tag stands in for its cell.
        View text = v.getTag() instanceof TextView ? (View) v.getTag() : v;
        if (text instanceof TextView && !(text instanceof RadioButton) && text.getVisibility() == View.VISIBLE) {
            out.add(((TextView) text).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The picture a dial draws in its centre. */
    private static Bitmap shown(View dial) throws Exception {
        return ((BitmapDrawable) field(dial, "mIcon")).getBitmap();
    }

    private static void assertRoundBike(Bitmap b) {
        Bitmap bike = BitmapFactory.decodeResource(AppHost.app().getResources(), R.drawable.image_bike);
        // The centre pixel must match the source image, and pixel (1, 1) must be transparent,
        // which shows the picture was cut round.
        assertEquals(bike.getPixel(bike.getWidth() / 2, bike.getHeight() / 2), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        assertEquals(0, Color.alpha(b.getPixel(1, 1)));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a view subclass would hide these
        // fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
