/*
 * Walks the settings, language, about and crash screens from the main screen's menu, checking both
 * the stored PrefHelper values and what follows from them: widget colors, the theme of restarted
 * screens, the alert's sound, vibration and volume, translated text, and the URL and mail intents.
 * Timed steps advance the main looper with idle, and because the app package is instrumented, the
 * app's clock moves with it. Screens that restart the app are followed by restarted, which reads
 * the two intents the restart started. LocaleUtil changes the JVM default locale, so setUp saves
 * it and tearDown puts it back.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.about.About;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.dialog.LocalePickerDialog;
import com.mivavan.timer.view.CircularTimePicker;
import com.mivavan.util.LocaleUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Settings, language, about and crash screens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's own classes are instrumented so that their System.currentTimeMillis follows the clock.
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.mivavan.timer")
public class SettingsTest {

    /**
     * The JVM locale when the test began, restored in tearDown.
     */
    private Locale deviceLocale;

    @Before
    public void setUp() {
        // Saved before anything in the test can change it.
        deviceLocale = Locale.getDefault();
        AppHost.install();
    }

    @After
    public void tearDown() {
        // LocaleUtil sets the JVM's default locale, which outlives this test's app.
        Locale.setDefault(deviceLocale);
    }

    // Job 1
    @Test
    public void darkThemeIsStoredRedrawsIdleWidgetsAndRestartsTheAppDark() throws Exception {
        Activity main = AppHost.launch();
        // Added before the theme change, so that the redraw of idle widgets can be observed.
        int widget = addIdleWidget();
        // The label color with the light theme.
        assertEquals(0xFF333333, widgetLabelColor(widget));
        Activity settings = openFromMenu(main, R.id.mnSettings);
        assertEquals(ActivitySettings.class, settings.getClass());
        // A new install's values: light, icon, long sound, vibrate, no smart rise.
        assertTrue(checked(settings, R.id.rdoLight) && checked(settings, R.id.rdoIcon)
                && checked(settings, R.id.rdoLong) && checked(settings, R.id.cbVibrate));
        assertFalse(checked(settings, R.id.rdoDark) || checked(settings, R.id.rdoImage)
                || checked(settings, R.id.rdoShort) || checked(settings, R.id.cbSmartRise));
        AppHost.screenshot(settings, "target/settings_light.png");

        settings.findViewById(R.id.rdoDark).performClick();

        // Theme 2 is dark; a new install starts at 1, light.
        assertEquals(2, prefs().getTheme());
        // The idle widget is redrawn with the dark label color at once, without waiting for the
        // restart.
        assertEquals(0xFFEEEEEE, widgetLabelColor(widget));
        // Holds the main screen first and settings second, and both resolve the dark picker style.
        Activity[] again = restarted(settings);
        assertEquals(R.style.TimePickerIconModeDark, timePickerStyle(again[0]));
        assertEquals(R.style.TimePickerIconModeDark, timePickerStyle(again[1]));
        assertTrue(checked(again[1], R.id.rdoDark));
        AppHost.screenshot(again[1], "target/settings_dark.png");
    }

    // Job 2
    @Test
    public void imageModeWaitsForItsPackThenRestartsWithRoundImagesAndIconModeRestartsAtOnce() {
        Activity settings = openFromMenu(AppHost.launch(), R.id.mnSettings);
        // Tapped without the pack: the graphic stays 2, the radio falls back to icon, and the
        // purchase screen opens while settings stays open.
        settings.findViewById(R.id.rdoImage).performClick();
        assertEquals(2, prefs().getGraphic());
        assertTrue(checked(settings, R.id.rdoIcon));
        assertFalse(checked(settings, R.id.rdoImage) || settings.isFinishing());
        Activity purchase = AppHost.follow(settings);
        assertEquals(ActivityPurChase.class, purchase.getClass());
        // The store hands the purchase screen a bought image pack.
        ((ActivityPurChase) purchase).onActivityResult(104, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + settings.getString(R.string.sku_image_mode) + "\"}"));

        // The earlier result carried only productId in its data, which is enough to record the
        // pack, so this tap stores graphic 1 and restarts.
        settings.findViewById(R.id.rdoImage).performClick();

        assertEquals(1, prefs().getGraphic());
        Activity[] again = restarted(settings);
        ImageView preset = (ImageView) again[0].findViewById(R.id.icl1).findViewById(R.id.image);
        Bitmap image = ((BitmapDrawable) preset.getDrawable()).getBitmap();
        // A transparent corner and an opaque centre show that the preset image was masked round.
        assertEquals(0, Color.alpha(image.getPixel(0, 0)));
        assertEquals(255, Color.alpha(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
        // In image mode the preset is laid out at the image-mode item size.
        assertEquals(again[0].getResources().getDimensionPixelSize(R.dimen.item_size_image_mode),
                preset.getLayoutParams().width);
        assertTrue(checked(again[1], R.id.rdoImage) && !checked(again[1], R.id.rdoIcon));

        // Going back to icon mode needs no pack, so it stores 2 and restarts straight away.
        again[1].findViewById(R.id.rdoIcon).performClick();

        assertEquals(2, prefs().getGraphic());
        assertFalse(checked(again[1], R.id.rdoImage));
        restarted(again[1]);
    }

    // Job 3
    @Test
    public void soundLengthVibrateAndSmartRiseAreStoredAndTheAlertFollowsThem() {
        // An alarm sound row 4000 ms long.
        MediaStoreRows.register(new Object[] { "internal", 5, "Beep", "/system/media/audio/alarms/Beep.ogg", 4000L, "is_alarm" });
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every player reports a 4000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Collects each player's shadow; the last one created is the alert's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity main = AppHost.launch();
        Activity settings = openFromMenu(main, R.id.mnSettings);
        settings.findViewById(R.id.rdoShort).performClick();
        // Vibrate starts on and smart rise starts off, so these clicks flip both.
        settings.findViewById(R.id.cbVibrate).performClick();
        settings.findViewById(R.id.cbSmartRise).performClick();
        // The short length is stored as a fraction; 15 s of 180 s gives 0.083333336 as a float.
        assertEquals(0.083333336F, prefs().getSound(), 0F);
        assertFalse(prefs().getVibrate());
        assertTrue(prefs().isSmartRise());
        // Closing and reopening shows that the choices are read back from storage.
        settings.finish();
        settings = openFromMenu(main, R.id.mnSettings);
        assertTrue(checked(settings, R.id.rdoShort) && checked(settings, R.id.cbSmartRise));
        assertFalse(checked(settings, R.id.rdoLong) || checked(settings, R.id.cbVibrate));
        settings.finish();

        // A quick 15-second timer from the main screen's panel goes off.
        main.findViewById(R.id.btnUpDown).performClick();
        // Gives the panel time to open.
        idle(Duration.ofSeconds(1));
        ((CircularTimePicker) main.findViewById(R.id.timePicker)).setTime(15000L);
        // Save starts a 15-second timer.
        main.findViewById(R.id.btSave).performClick();
        // 17 s passes the 15 s mark with 2 s to spare, so the alert has started.
        idle(Duration.ofSeconds(17));
        Activity alert = AppHost.open(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(TimeOffActivity.class, alert.getClass());
        // One more second for the alert to start its sound.
        idle(Duration.ofSeconds(1));

        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertTrue(sound.isReallyPlaying());
        assertFalse(shadowOf((android.os.Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Smart rise starts near 1/15 of full volume; the short sound stops after 15 s (long: 180 s).
        AudioManager audio = (AudioManager) alert.getSystemService(Context.AUDIO_SERVICE);
        // Smart rise starts low, so the volume sits below a third of the maximum.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3);
        // 15 seconds later the short sound has stopped.
        idle(Duration.ofSeconds(15));
        assertFalse(sound.isReallyPlaying());
    }

    // Job 4
    @Test
    public void pickedLanguageIsStoredTheNextStartShowsItAndTranslateOpensTheTranslator() throws Exception {
        Activity settings = openFromMenu(AppHost.launch(), R.id.mnSettings);
        settings.findViewById(R.id.text_language).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.list_langs);
        // Each language is listed under its own name.
        assertEquals(Arrays.asList("English", "Français"), labels(list));
        // The second row is French.
        shadowOf(list).performItemClick(1);
        assertEquals("fr", prefs().getLangCode());
        // Picking a language closes the dialog.
        assertFalse(picker.isShowing());

        AppHost.app().onCreate(); // the app's next start, in a new process
        Activity main = AppHost.launch();
        main.findViewById(R.id.btnUpDown).performClick();
        idle(Duration.ofSeconds(1));
        // French text appears only after the new start applies the stored code.
        assertEquals("Démarrer", ((TextView) main.findViewById(R.id.btSave)).getText().toString());
        AppHost.screenshot(main, "target/main_fr.png");
        settings = openFromMenu(main, R.id.mnSettings);
        assertEquals("Paramètres", settings.getActionBar().getTitle());
        assertEquals("Langue", ((TextView) settings.findViewById(R.id.text_language)).getText().toString());
        AppHost.screenshot(settings, "target/settings_fr.png");

        settings.findViewById(R.id.text_language).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_translate).performClick();
        // The translate button opens the translator URL and then closes the dialog.
        assertUrlOpened(settings, R.string.translator_url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Job 5
    @Test
    public void backSlidesSettingsAwayToTheMainScreen() {
        Activity main = AppHost.launch();
        Activity settings = openFromMenu(main, R.id.mnSettings);
        // A key-down event alone is enough to finish the screen.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        // The screen leaves with the translate_down exit animation.
        assertEquals(R.anim.translate_down, shadowOf(settings).getPendingTransitionExitAnimationResourceId());
        assertFalse(main.isFinishing());
    }

    // Job 6
    @Test
    public void aboutShowsNameAndVersionAndEachRowOpensItsPage() {
        Activity about = openFromMenu(AppHost.launch(), R.id.mnAbout);
        assertEquals(About.class, about.getClass());
        // Gathers every text on the screen, since the name and version are not looked up by id.
        List<String> shown = texts(about.getWindow().getDecorView(), new ArrayList<String>());
        // The list of texts is the failure message.
        assertTrue(shown.toString(), shown.contains("Timer") && shown.contains("Version 1.0"));
        int[][] rows = { { R.id.text_website, R.string.website_url }, { R.id.text_support, R.string.support_url },
                { R.id.text_privacy, R.string.privacy_url }, { R.id.text_tos, R.string.tos_url },
                { R.id.text_license, R.string.licenses_url }, { R.id.text_translator, R.string.translator_url } };
        for (int[] row : rows) {
            about.findViewById(row[0]).performClick();
            // Each check takes one started intent, so it sees only the page from its own row.
            assertUrlOpened(about, row[1]);
        }
    }

    // Job 7
    @Test
    public void crashOpensTheCrashScreenWhoseReportMailsSupportAndGuideOpensSupport() {
        // The app installs its handler as the default at startup.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        IllegalStateException crash = new IllegalStateException("boom");
        // As the app's handler does, without ending the process afterwards.
        new ExceptionHandler(AppHost.app(), false).uncaughtException(Thread.currentThread(), crash);
        // The handler starts the crash screen; the same intent is reopened later.
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        Activity screen = AppHost.open(opened);
        assertEquals(ExceptionActivity.class, screen.getClass());

        // Report sends a mail to the support address.
        screen.findViewById(R.id.btn_report).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { screen.getString(R.string.support_email) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject holds the app name, the version and the exception's simple class name.
        assertEquals("[Timer 1.0] Exception report - IllegalStateException", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body includes a frame from this test method, because the exception was created here.
        assertTrue(body, body.contains("Model: " + Build.MODEL) && body.contains("Application: Timer 1.0")
                && body.contains("Package: com.mivavan.timer")
                && body.contains("java.lang.IllegalStateException: boom")
                && body.contains("at com.mivavan.timer.SettingsTest.crashOpens"));
        // Sending the report closes the crash screen.
        assertTrue(screen.isFinishing());

        // Reopened from the same intent because the first instance has finished.
        screen = AppHost.open(opened);
        screen.findViewById(R.id.btn_guide).performClick();
        assertUrlOpened(screen, R.string.support_url);
    }

    // Rules: what a new install starts from, and that an empty language code is no code.
    @Test
    public void preferenceDefaultsAndAnEmptyLanguageClearsTheChoice() {
        PrefHelper prefs = prefs();
        // The values a new install starts from.
        assertEquals(1, prefs.getTheme());
        assertEquals(2, prefs.getGraphic());
        assertEquals(1.0F, prefs.getSound(), 0F);
        assertTrue(prefs.getVibrate());
        assertFalse(prefs.isSmartRise());
        assertEquals("", prefs.getLangCode());
        prefs.setLangCode("fr");
        // Setting an empty code removes the stored key, as the next check shows, rather than
        // storing an empty string.
        prefs.setLangCode("");
        assertEquals("", prefs.getLangCode());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app())
                .contains(LocaleUtil.LANGUAGE));
    }

    // Rules: "xx" and "xx_YY" both apply; nothing stored keeps the device's language.
    @Test
    public void languageCodesInBothFormsApplyAndNoCodeKeepsTheDeviceLanguage() {
        Context app = AppHost.app();
        // With no code stored, the device's English stays.
        LocaleUtil.setLocale(app);
        assertEquals("Settings", app.getString(R.string.settings_actionbar));

        // The xx_YY form is split into language and country.
        prefs().setLangCode("fr_CA");
        LocaleUtil.setLocale(app);
        Locale applied = app.getResources().getConfiguration().getLocales().get(0);
        assertEquals("fr", applied.getLanguage());
        assertEquals("CA", applied.getCountry());
        assertEquals("Paramètres", app.getString(R.string.settings_actionbar));

        prefs().setLangCode("en");
        LocaleUtil.setLocale(app);
        applied = app.getResources().getConfiguration().getLocales().get(0);
        // A bare code gives a locale with no country.
        assertEquals(new Locale("en"), applied);
        assertEquals("Settings", app.getString(R.string.settings_actionbar));
    }

    // Rules: each language is named in itself, whatever the app's language; a country is named too.
    @Test
    public void localeListNamesEachLanguageInItself() {
        // The app runs in French, yet the list below still shows English as "English".
        prefs().setLangCode("fr");
        AppHost.app().onCreate();
        Activity settings = openFromMenu(AppHost.launch(), R.id.mnSettings);
        settings.findViewById(R.id.text_language).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_langs);
        assertEquals(Arrays.asList("English", "Français"), labels(list));
        // A country is shown in parentheses, in the language's own words.
        assertEquals("Português (Brasil)", LocalePickerDialog.getDisplayName(settings, new Locale("pt", "BR")));
    }

    private static PrefHelper prefs() {
        return PrefHelper.getInstance(AppHost.app());
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Taps the main screen's menu button, then the item, and follows to the screen it opens. */
    private static Activity openFromMenu(Activity main, int item) {
        main.findViewById(R.id.btnMore).performClick();
        // Runs the item's handler as a tap would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        return AppHost.follow(main);
    }

    /** Opens what Util.restart started: the main screen in a cleared task, the caller above it. */
    private static Activity[] restarted(Activity caller) {
        // The caller finishes as part of the restart.
        assertTrue(caller.isFinishing());
        Intent top = shadowOf(caller).getNextStartedActivity();
        Intent main = shadowOf(caller).getNextStartedActivity();
        // The second intent read is the main screen and the first is the caller; both flags must
        // be set, and any other flags are ignored.
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, main.getFlags() & cleared);
        assertEquals(caller.getClass().getName(), top.getComponent().getClassName());
        // Main is opened first, then the caller above it.
        return new Activity[] { AppHost.open(main), AppHost.open(top) };
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static int timePickerStyle(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolved through the activity's theme; resourceId is the style that applies.
        activity.getTheme().resolveAttribute(R.attr.TimePickerStyle, value, true);
        return value.resourceId;
    }

    /** A home-screen widget set up through the app's widget screen, not running. */
    private static int addIdleWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
        // Created with the light layout; the widget screen then sets a 5-minute time and confirms,
        // without starting it.
        int id = shadowOf(widgets).createWidget(TimerWidgetProvider.class, R.layout.layout_widget_light);
        Activity setup = AppHost.start(CreateWidgetActvity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ((CircularTimePicker) setup.findViewById(R.id.timePicker)).setTime(5 * 60000L);
        setup.findViewById(R.id.btOk).performClick();
        return id;
    }

    private static int widgetLabelColor(int id) {
        // Reads the widget's current view, so it reflects any redraw.
        View widget = shadowOf(AppWidgetManager.getInstance(AppHost.app())).getViewFor(id);
        return ((TextView) widget.findViewById(R.id.tvLabel)).getCurrentTextColor();
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's toString is the label shown.
            labels.add(list.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static List<String> texts(View view, List<String> into) {
        // Depth-first; TextView subclasses such as buttons are included.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static void assertUrlOpened(Activity from, int url) {
        // Takes the next started intent, which must be a VIEW of the given URL.
        Intent web = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(from.getString(url), web.getDataString());
    }
}
