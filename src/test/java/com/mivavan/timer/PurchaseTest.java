/*
 * Drives the purchase screen and every feature locked behind a pack through Robolectric, reaching
 * screens as a user does: the main screen's menu button, then a popup item. A lock is detected by
 * passes, which reports whether a step started ActivityPurChase instead of finishing its own work.
 * Packs become owned in only two ways here: a purchase result handed to the purchase screen's
 * onActivityResult, or owned SKUs set on AppHost.billing before the app's onCreate. Ownership is
 * then read back from the pack rows by assertOwned. setUp must run before each test so that
 * AppHost and the single music row are in place.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.vending.billing.StandInBillingService;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.view.CircularTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The purchase screen and the billing check. A pack is recorded only from the billing
 * service's answers: a purchase result handed back to the screen, or the owned list at app start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PurchaseTest {

    /** Rows of the icon pack, image pack and music pack: the row, its owned marker, its buy option. */
    private static final int[][] PACKS = { { R.id.linearIconPack, R.id.imageIconPack, R.id.viewIconPack },
            { R.id.linearImageMode, R.id.imageImageMode, R.id.viewImageMode },
            { R.id.linearMusic, R.id.imageMusic, R.id.viewMusic } };
    /**
     * Request code under which every simulated purchase result is delivered to the purchase
     * screen.
     */
    private static final int REQUEST_BUY = 104;
    /**
     * Links two things in assertTimerPaths: it becomes the type of a stored timer, and it is sent
     * as the Timer.INFO extra of the widget start intent.
     */
    private static final long WIDGET_TYPE = 77;

    /**
     * Set in setUp; used for string resources, SKUs and the shadow's lists of started activities
     * and service connections.
     */
    private Application app;

    @Before
    public void setUp() {
        // Installs the host before anything else asks AppHost for the app.
        AppHost.install();
        app = AppHost.app();
        // One music row, which musicOpens taps as the first list item; with no row, getChildAt(0)
        // on the music list would be null.
        MediaStoreRows.register(new Object[] { "external", 7, "Morning", "/sdcard/Music/morning.mp3", 180000L, "is_music" });
    }

    // Job 1
    @Test
    public void upgradeMenuOpensThePurchaseScreenWithEveryPackToBuy() {
        // Reached through the menu, as a user would, rather than by building the screen directly.
        Activity screen = openFromMenu(launchMain());
        assertEquals(ActivityPurChase.class, screen.getClass());
        // With nothing bought, every pack row shows its buy option and hides its owned marker.
        assertOwned(screen, false, false, false);
        assertTrue(screen.findViewById(R.id.linearFullPackage).isShown());
    }

    // Job 2
    @Test
    public void tappingAPackAsksTheStoreForItsSkuAndTellsTheUserItCannotSell() {
        // Built before the screen opens, so its bind registration is already in place when the
        // screen binds to the billing service.
        AskedStore store = new AskedStore();
        Activity screen = openFromMenu(launchMain());
        // Runs pending main-thread work so the service connection reaches the screen before the
        // rows are tapped.
        ShadowLooper.idleMainLooper();
        int[] rows = { R.id.linearIconPack, R.id.linearImageMode, R.id.linearMusic, R.id.linearFullPackage };
        for (int row : rows) {
            // Cleared per row, so each check reads the toast from that row's tap rather than the
            // previous one.
            ShadowToast.reset();
            screen.findViewById(row).performClick();
            // The base getBuyIntent answer does not lead to a purchase flow, so every row ends in
            // the sorry toast.
            assertEquals(app.getString(R.string.sorry), ShadowToast.getTextOfLatestToast());
        }
        // The recorded order follows the tapped rows: icon, image, music, then the full set.
        assertEquals(skus(R.string.sku_icon_pack, R.string.sku_image_mode, R.string.sku_music, R.string.sku_full_set),
                store.asked);
        // Failing to sell keeps the screen open, and reopening it shows that nothing was recorded.
        assertFalse(screen.isFinishing());
        assertOwned(openFromMenu(launchMain()), false, false, false);
    }

    // Job 3
    @Test
    public void purchaseResultRecordsThePackClosesTheScreenAndOpensItsFeature() throws Exception {
        ActivityMain main = launchMain();
        Activity screen = openFromMenu(main);
        AppHost.screenshot(screen, "target/purchase_before.png");
        // Checked first, so the later true is caused by the purchase result and not by leftover
        // state.
        assertFalse(paidIconOpens());

        // The result alone records the pack; the billing service is never asked.
        shadowOf(screen).callOnActivityResult(REQUEST_BUY, Activity.RESULT_OK, purchase(R.string.sku_icon_pack));
        assertTrue(screen.isFinishing());
        // Reopened from the same main screen, which shows only the icon pack as owned.
        Activity again = openFromMenu(main);
        AppHost.screenshot(again, "target/purchase_after.png");
        assertOwned(again, true, false, false);
        assertTrue(paidIconOpens());
    }

    // Job 4
    @Test
    public void appStartRecordsThePacksTheStoreReportsOwned() throws Exception {
        // The owned SKUs must be set before onCreate, which reads the owned list once.
        AppHost.billing.setOwned(app.getString(R.string.sku_image_mode));
        AppHost.billing.setOwned(app.getString(R.string.sku_music));
        // Baseline count; one more unbound connection signals that the background read has
        // finished and let the service go.
        int released = shadowOf(app).getUnboundServiceConnections().size();
        app.onCreate();
        // The owned list is read on a background task, which lets the service go when done.
        for (int i = 0; i < 1000 && shadowOf(app).getUnboundServiceConnections().size() == released; i++) {
            // Idling runs callbacks posted to the main thread while the sleep lets the background
            // task run; 1000 rounds of 10 ms cap the wait near 10 s, after which the assertion
            // runs anyway.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertOwned(openFromMenu(launchMain()), false, true, true);
    }

    @Test
    public void withoutItsPackEveryLockedPathOpensThePurchaseScreen() {
        ActivityMain main = launchMain();
        // Three running timers is the count at which a fourth start is locked.
        startThreePresets(main);
        assertTimerPaths(main, false);
        assertFalse(imageModeOpens());
        // The tap leaves the graphic at 2, the icon-mode value a new install starts with.
        assertEquals(2, PrefHelper.getInstance(app).getGraphic());
        assertFalse(musicOpens());
        assertFalse(paidIconOpens());
        assertFalse(fullMenuShown(main));
        // The free icons stay free.
        PickIconActivity icons = Robolectric.buildActivity(PickIconActivity.class).setup().get();
        // Index max_icon_pack is the last free icon; paidIconOpens uses the next index, the first
        // paid one.
        icons.onItemClick(null, null, app.getResources().getInteger(R.integer.max_icon_pack), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());
    }

    @Test
    public void theFullSetOpensEveryLockedPath() {
        // Bought before the main screen launches, so it starts with the full set already owned.
        buy(R.string.sku_full_set);
        ActivityMain main = launchMain();
        startThreePresets(main);
        assertTimerPaths(main, true);
        assertTrue(imageModeOpens());
        // With the pack, the image radio stores graphic 1.
        assertEquals(1, PrefHelper.getInstance(app).getGraphic());
        assertTrue(musicOpens());
        assertTrue(paidIconOpens());
        // With the full set, the upgrade item is gone from the menu.
        assertTrue(fullMenuShown(main));
    }

    @Test
    public void eachPackOpensItsOwnPathsAndOnlyTheFullSetLiftsTheTimerLimit() {
        buy(R.string.sku_icon_pack);
        assertTrue(paidIconOpens());
        assertFalse(imageModeOpens());
        assertFalse(musicOpens());
        buy(R.string.sku_image_mode);
        assertTrue(imageModeOpens());
        assertFalse(musicOpens());
        // The same main screen is reused; its popup menu is rebuilt on each button click, so it
        // reflects the latest purchase.
        ActivityMain main = launchMain();
        assertFalse(fullMenuShown(main));
        buy(R.string.sku_music);
        assertTrue(musicOpens());
        // Owning all three single packs removes the upgrade item, just as the full set does.
        assertTrue(fullMenuShown(main));
        startThreePresets(main);
        // Even with all three packs, a fourth preset is still locked; only the full-set SKU lifts
        // the limit of three.
        assertFalse(passes(() -> preset(main).performClick()));
    }

    @Test
    public void cancelledFailedOrIncompleteResultsRecordNothing() {
        // Cancelled: a nonzero response code and no purchase data.
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        // Failed: valid purchase data, but a nonzero response code.
        Intent failed = purchase(R.string.sku_icon_pack).putExtra("RESPONSE_CODE", 6);
        Intent noData = purchase(R.string.sku_icon_pack);
        noData.removeExtra("INAPP_PURCHASE_DATA");
        // Bad data: JSON with no productId, so there is no SKU to record.
        Intent badData = purchase(R.string.sku_icon_pack).putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"1\"}");
        // The last case delivers no intent at all.
        Intent[] results = { cancelled, failed, noData, badData, null };
        // Matched to results by index.
        int[] codes = { Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK,
                Activity.RESULT_CANCELED };
        // Each case uses a fresh screen, and every one of them closes it without recording a pack.
        for (int i = 0; i < results.length; i++) {
            Activity screen = Robolectric.buildActivity(ActivityPurChase.class).setup().get();
            shadowOf(screen).callOnActivityResult(REQUEST_BUY, codes[i], results[i]);
            assertTrue(screen.isFinishing());
        }
        assertOwned(Robolectric.buildActivity(ActivityPurChase.class).setup().get(), false, false, false);
        assertFalse(paidIconOpens());
    }

    @Test
    public void theScreenHoldsOneStoreConnectionAndReleasesItWhenClosed() {
        // setup runs the screen through create, start and resume.
        ActivityController<ActivityPurChase> screen = Robolectric.buildActivity(ActivityPurChase.class).setup();
        // Extra pause and resume rounds must not add bindings: the count stays at one.
        screen.pause().resume().pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The binding is released by the time destroy returns.
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    // --- paths ---

    private ActivityMain launchMain() {
        // AppHost.launch returns the main screen, which the cast relies on.
        return (ActivityMain) AppHost.launch();
    }

    private Activity openFromMenu(ActivityMain main) {
        // Opens the popup, then calls its listener with the upgrade item, as a tap would, and
        // follows to the screen that started.
        main.findViewById(R.id.btnMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mnUpdatePro));
        return AppHost.follow(main);
    }

    private boolean fullMenuShown(ActivityMain main) {
        main.findViewById(R.id.btnMore).performClick();
        // True when the popup lacks the upgrade item, which happens once every pack is owned.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mnUpdatePro) == null;
    }

    private static View preset(ActivityMain main) {
        // The tappable frame of the first preset tile.
        return main.findViewById(R.id.icl1).findViewById(R.id.fram);
    }

    private void startThreePresets(ActivityMain main) {
        for (int i = 0; i < 3; i++) {
            // Each start must pass and the count must end at three, so the callers start from the
            // limit.
            assertTrue(passes(() -> preset(main).performClick()));
        }
        assertEquals(3, running());
    }

    /** With three running, each start path starts a fourth timer only with the full set. */
    private void assertTimerPaths(final ActivityMain main, boolean open) {
        // Stores timer 2 with WIDGET_TYPE as its type, so that the widget path below has a timer
        // of that type.
        DbHelper db = DbHelper.getInstance(app);
        Timer widgetTimer = db.getTimer(2);
        widgetTimer.setType(WIDGET_TYPE);
        db.insert(widgetTimer);
        // Four start paths: a preset tap, the panel with a 60 s time and Save, the shortcut
        // activity for timer 1, and the ticker's widget action with WIDGET_TYPE.
        Runnable[] paths = {
            () -> preset(main).performClick(),
            () -> {
                main.findViewById(R.id.btnUpDown).performClick();
                // Lets the panel open before its picker and Save button are used.
                ShadowLooper.idleMainLooper();
                ((CircularTimePicker) main.findViewById(R.id.timePicker)).setTime(60000);
                main.findViewById(R.id.btSave).performClick();
            },
            () -> Robolectric.buildActivity(StartShortcutActivity.class,
                    new Intent(app, StartShortcutActivity.class).putExtra(Timer.INFO, 1)).setup(),
            () -> AppHost.ticker.onStartCommand(new Intent(SecTicker.ACTION_ADD_TIMER_FROM_WIDGET + "_1")
                    .putExtra(Timer.INFO, WIDGET_TYPE), 0, 1),
        };
        // Paths run in order; when open, each one adds a timer, so the count goes 3 to 4, 5, 6, 7,
        // and when locked it stays at 3 throughout.
        for (int i = 0; i < paths.length; i++) {
            int before = running();
            assertEquals("path " + i, open, passes(paths[i]));
            assertEquals("path " + i, before + (open ? 1 : 0), running());
        }
    }

    private boolean imageModeOpens() {
        // A fresh settings screen each time, so the radio state from an earlier call is not
        // carried over.
        Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        return passes(() -> settings.findViewById(R.id.rdoImage).performClick());
    }

    private boolean musicOpens() {
        PickSoundActivity picker = Robolectric.buildActivity(PickSoundActivity.class).setup().get();
        // The tag follows the android:switcher:<pager id>:<position> format of the pager's
        // fragment adapter; position 1 is the music page.
        FragmentMusic music = (FragmentMusic) picker.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ListView list = music.mLvSounds;
        boolean open = passes(() -> list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
        // The picker returns OK only when the tap got past the lock; otherwise it stays at
        // RESULT_CANCELED.
        assertEquals(open ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        return open;
    }

    private boolean paidIconOpens() {
        PickIconActivity icons = Robolectric.buildActivity(PickIconActivity.class).setup().get();
        // max_icon_pack + 1 is the first paid icon index.
        int paid = app.getResources().getInteger(R.integer.max_icon_pack) + 1;
        boolean open = passes(() -> icons.onItemClick(null, null, paid, 0));
        // The picker finishes only when the icon was allowed.
        assertEquals(open, icons.isFinishing());
        return open;
    }

    /** Runs a step behind a lock; false when it opened the purchase screen instead. */
    private boolean passes(Runnable step) {
        // Clears earlier starts so that only this step's starts are judged.
        shadowOf(app).clearNextStartedActivities();
        step.run();
        // Runs starts the step posted to the main looper.
        ShadowLooper.idleMainLooper();
        boolean passed = true;
        // Drains every started intent; any one that targets the purchase screen makes the result
        // false, and other screens do not count.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            passed &= !ActivityPurChase.class.getName().equals(next.getComponent().getClassName());
        }
        // Cleared again so the next caller is not affected by starts from this step.
        shadowOf(app).clearNextStartedActivities();
        return passed;
    }

    private int running() {
        return DbHelper.getInstance(app).getAllItemsRunning().size();
    }

    // --- purchases ---

    /** A purchase result handed back to the purchase screen, as the billing service returns it. */
    private void buy(int sku) {
        // A fresh purchase screen, with no billing call involved.
        Activity screen = Robolectric.buildActivity(ActivityPurChase.class).setup().get();
        shadowOf(screen).callOnActivityResult(REQUEST_BUY, Activity.RESULT_OK, purchase(sku));
        assertTrue(screen.isFinishing());
    }

    private Intent purchase(int sku) {
        // Response code 0 with purchase JSON holding the app's package and the SKU's string; the
        // signature extra is a fixed string.
        String data = "{\"orderId\":\"GPA.1234\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\""
                + app.getString(sku) + "\",\"purchaseTime\":1400000000000,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    }

    private ArrayList<String> skus(int... res) {
        ArrayList<String> list = new ArrayList<String>();
        // Resolves each SKU resource to its string, in the given order.
        for (int r : res) {
            list.add(app.getString(r));
        }
        return list;
    }

    /**
     * owned must hold one flag per row of PACKS, in icon, image, music order; fewer flags throw an
     * index error.
     */
    private static void assertOwned(Activity screen, boolean... owned) {
        for (int i = 0; i < PACKS.length; i++) {
            // The row itself is always shown; only its marker and buy option swap.
            assertTrue(screen.findViewById(PACKS[i][0]).isShown());
            assertEquals("pack " + i, owned[i], screen.findViewById(PACKS[i][1]).isShown());
            assertEquals("pack " + i, !owned[i], screen.findViewById(PACKS[i][2]).isShown());
        }
    }

    /** The stand-in store, also noting which SKUs it was asked to sell. */
    private static class AskedStore extends StandInBillingService {
        /**
         * SKUs in the order they were requested.
         */
        final ArrayList<String> asked = new ArrayList<String>();

        AskedStore() {
            // The action and package the app binds with; registering them routes the app's
            // bindService to this instance.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            bind.setPackage("com.android.vending");
            shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new android.content.ComponentName("com.android.vending", "InAppBillingService"), this);
        }

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            // Records the SKU, then answers as the base service does.
            asked.add(sku);
            return super.getBuyIntent(api, pkg, sku, type, payload);
        }
    }
}
