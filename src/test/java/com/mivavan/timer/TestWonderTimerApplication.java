/*
 * Clears the app's shared singletons before the real application setup, so each test starts as a
 * fresh install.
 */
package com.mivavan.timer;

/**
 * Robolectric runs each test in the same class loader, so the app's singletons would outlive a
 * test; this test application (found by its name) drops them first, as a new process would.
 */
public class TestWonderTimerApplication extends WonderTimerApplication {

    @Override
    public void onCreate() {
        AppHost.freshInstall();
        super.onCreate();
    }
}
