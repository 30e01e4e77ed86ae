/*
 * Drives the app's launch path under Robolectric on a fixed 360 x 640 dp screen. The first test
 * confirms the database reports a first run, launches, saves a picture of the opened screen and
 * checks each of the nine preset slots against the stored rows. The second test launches once so
 * setup is done, builds the launcher's entrance activity again and follows the intent it starts to
 * the main screen. Both tests rely on setUp installing AppHost before any DbHelper or launch call.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * Starts the app as the launcher does, prints the screen that opens and saves a picture of it
 * (the README's start command); the first start runs setup, a later one opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * Slot views in stored order, so index i pairs with the preset whose id is i + 1. The loop
     * below needs exactly nine entries to match the nine rows.
     */
    private static final int[] SLOTS = { R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5,
            R.id.icl6, R.id.icl7, R.id.icl8, R.id.icl9 };

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void firstStartRunsSetupAndShowsTheNinePresets() throws Exception {
        // This is checked before launching because the launch itself runs setup.
        assertTrue(DbHelper.getInstance(AppHost.app()).isFirstRun());
        Activity shown = AppHost.launch();
        System.out.println("First start opened: " + shown.getClass().getName());
        AppHost.screenshot(shown, "target/start.png");
        assertEquals(ActivityMain.class, shown.getClass());

        ArrayList<Timer> presets = DbHelper.getInstance(shown).getAllItems();
        assertEquals(9, presets.size());
        for (int i = 0; i < SLOTS.length; i++) {
            Timer preset = presets.get(i);
            // Ids must run from 1 to 9 in list order; a gap or a reordering would pair a slot with
            // the wrong preset.
            assertEquals(i + 1, preset.getID());
            assertTrue(preset.getTime() > 0);
            View slot = shown.findViewById(SLOTS[i]);
            assertEquals(preset.getLabel(), ((TextView) slot.findViewById(R.id.textLabel)).getText().toString());
            assertNotNull(((ImageView) slot.findViewById(R.id.image)).getDrawable());
            TextView minutes = (TextView) slot.findViewById(R.id.tvMin);
            assertEquals(View.VISIBLE, slot.findViewById(R.id.llMin).getVisibility());
            // The minute text is the short time format filled with the preset's minutes, so this
            // catches both a wrong value and a wrong format.
            assertEquals(String.format(shown.getString(R.string.time_content_short), preset.getMin()),
                    minutes.getText().toString());
        }
    }

    @Test
    public void laterStartOpensTheMainScreenDirectly() {
        // The first launch uses up the first run, so the entrance built next takes the later-start
        // path.
        AppHost.launch();
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity entrance = Robolectric.buildActivity(EntranceActivity.class, launcher).setup().get();
        // The entrance only asks for the next activity; checking the started intent before
        // following it shows that the hop goes straight to the main screen.
        Intent next = shadowOf(entrance).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        Activity shown = AppHost.follow(entrance);
        System.out.println("Later start opened: " + shown.getClass().getName());
        assertEquals(ActivityMain.class, shown.getClass());
        assertEquals(9, DbHelper.getInstance(shown).getAllItems().size());
    }
}
