/*
 * Shows the app's name and version and opens one of six web pages when its row is tapped; show()
 * starts it and passes the theme choice in an extra.
 */
package com.mivavan.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivavan.timer.ExceptionActivity;
import com.mivavan.timer.R;

/**
 * About screen: app name, version and links to the website, support, privacy policy, terms,
 * licences and translation pages.
 */
public class About extends Activity implements View.OnClickListener {

    private static final String EXTRA_DARK = "dark";

    /**
     * ROWS and URLS are parallel: the row at index i opens the URL at the same index, so both
     * arrays must keep the same length and order.
     */
    private static final int[] ROWS = {R.id.text_website, R.id.text_support, R.id.text_privacy,
            R.id.text_tos, R.id.text_license, R.id.text_translator};
    private static final int[] URLS = {R.string.website_url, R.string.support_url, R.string.privacy_url,
            R.string.tos_url, R.string.licenses_url, R.string.translator_url};

    public static void show(Activity activity, boolean dark) {
        activity.startActivity(new Intent(activity, About.class).putExtra(EXTRA_DARK, dark));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        setTheme(getIntent().getBooleanExtra(EXTRA_DARK, false)
                ? R.style.lib_base_theme_dark : R.style.lib_base_theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_about);
        // The activity label is resolved outside the app's chosen language, so the title is set
        // here.
        setTitle(R.string.app_name);

        ((TextView) findViewById(R.id.text_version)).setText(
                getString(R.string.version_, ExceptionActivity.getAppVersionName(getPackageName(), this)));
        for (int id : ROWS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ROWS.length; i++) {
            if (v.getId() == ROWS[i]) {
                // Example: tapping text_privacy matches index 2 and opens privacy_url.
                Intents.openUrl(this, URLS[i]);
            }
        }
    }
}
