/*
 * Reads the language code from PrefHelper, splits it into language and optional country, and
 * applies the result in two places: as the JVM's default Locale and as the locale of the context's
 * resource configuration. After the call, resource lookups through that context's Resources use
 * the chosen language; an empty code changes nothing.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mivavan.common.pref.PrefHelper;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ("xx" or "xx_YY") to the app's resources. No choice
 * keeps the device's language.
 */
public class LocaleUtil {

    public static final String LANGUAGE = "language";

    public static void setLocale(Context context) {
        String code = PrefHelper.getInstance(context).getLangCode();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // "pt_BR" gives Locale("pt", "BR") and "de" gives Locale("de"); any part after the second
        // is ignored.
        String[] parts = code.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The current configuration is copied so that only the locale differs.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
