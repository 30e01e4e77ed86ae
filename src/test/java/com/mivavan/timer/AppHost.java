/*
 * Sets up what a device would provide around the app for each Robolectric test. freshInstall
 * clears the storage singletons before the app starts. install creates one SecTicker and one
 * StandInBillingService and makes bindService return them. launch and start build an activity and
 * pass it to follow, which keeps opening whatever each screen starts until a screen stays. For
 * started-for-result screens that finish, follow hands the result back to the screen that asked.
 * screenshot renders a window to a PNG.
 */
package com.mivavan.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.mivavan.timer.service.SecTicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of a run on Robolectric: binds SecTicker and the billing stand-in as the
 * system would, starts activities the way the launcher does and follows them to the screen that
 * opens.
 */
final class AppHost {

    /**
     * Set by install; tests use it to read the foreground notification and to send it commands.
     */
    static SecTicker ticker;
    static StandInBillingService billing;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the database and preference singletons an earlier test left behind (the class loader
     * is shared), so the app opens this test's own, empty storage as on a fresh install.
     * TestWonderTimerApplication calls it before the app starts.
     */
    static void freshInstall() {
        // Each of these classes must declare a static field named mInstance, or the lookup throws
        // and is rethrown as IllegalStateException.
        for (Class<?> c : new Class<?>[] {com.mivavan.timer.data.DbHelper.class,
                com.mivavan.common.pref.PrefHelper.class, com.mivavan.timer.data.SoundHelper.class}) {
            try {
                java.lang.reflect.Field instance = c.getDeclaredField("mInstance");
                instance.setAccessible(true);
                // The receiver is null because the field is static.
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers the real SecTicker and the billing stand-in for bindService. */
    static SecTicker install() {
        Application app = app();
        // create() runs onCreate once; the binder from this one instance answers every bind.
        ticker = Robolectric.buildService(SecTicker.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SecTicker.class),
                new ComponentName(app, SecTicker.class), ticker.onBind(null));
        billing = new StandInBillingService();
        // Binds with this action and package get the StandInBillingService instance as their
        // binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return ticker;
    }

    /** Starts the app from its launcher entry and returns the screen that stays open. */
    static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return follow(Robolectric.buildActivity(EntranceActivity.class, intent).setup().get());
    }

    /** Starts an activity as the system would and follows what it opens. */
    static <T extends Activity> Activity start(Class<T> cls, Intent intent) {
        return follow(Robolectric.buildActivity(cls, intent).setup().get());
    }

    /**
     * Opens each activity that the current one starts; a result goes back to the activity that
     * asked for it. Returns the last activity left open.
     */
    static Activity follow(Activity current) {
        while (true) {
            // Idling first makes sure starts the activity posted to the looper have been recorded.
            ShadowLooper.idleMainLooper();
            ShadowActivity shadow = shadowOf(current);
            // Every start is listed here, a plain one with request code -1.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            // The following stops at a start whose intent names no component, and returns the
            // current screen.
            if (started == null || started.intent.getComponent() == null) {
                return current;
            }
            Intent next = started.intent;
            Activity opened = open(next);
            // The previous screen stays current only when it asked for a result and the opened
            // screen has already finished; in every other case the opened screen becomes current,
            // even if it was started for a result.
            if (started.requestCode >= 0 && opened.isFinishing()) {
                shadow.receiveResult(next, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
            } else {
                current = opened;
            }
        }
    }

    static Activity open(Intent intent) {
        try {
            // The class is loaded from the intent's component; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out first; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so the file is released even when compress throws.
            out.close();
        }
    }
}
