package com.mivavan.timer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does and saves a picture of the screen that opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.install();
        Activity shown = AppHost.launch();
        System.out.println("First start opened: " + shown.getClass().getName());
        AppHost.screenshot(shown, "target/start.png");
        assertEquals(ActivityMain.class, shown.getClass());

        shown = AppHost.launch();
        System.out.println("Second start opened: " + shown.getClass().getName());
        assertEquals(ActivityMain.class, shown.getClass());
    }
}
