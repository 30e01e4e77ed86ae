/*
 * Applies the light or dark style chosen in preferences to an activity and sizes a memory budget
 * from the device's memory class.
 */
package com.mivavan.timer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;

public class MyConfig {

    public static void setThemeNoActionBar(Activity ctx) {
        int theme = PrefHelper.getInstance(ctx).getTheme();
        // Only THEME_LIGHT picks the light styles. Any other stored value falls back to dark, and
        // the two methods below follow the same rule.
        if (Const.THEME_LIGHT == theme)
            ctx.setTheme(R.style.AppThemeLightNoActionBar);
        else
            ctx.setTheme(R.style.AppThemeDarkNoActionBar);
    }

    public static void setTheme(Activity ctx){
        int theme = PrefHelper.getInstance(ctx).getTheme();
        if (Const.THEME_LIGHT == theme)
            ctx.setTheme(R.style.AppThemeLight);
        else
            ctx.setTheme(R.style.AppThemeDark);
    }

    public static void setThemeTimeOff(Activity ctx) {
        int theme = PrefHelper.getInstance(ctx).getTheme();
        if (Const.THEME_LIGHT == theme)
            ctx.setTheme(R.style.Theme_Blur_Light);
        else
            ctx.setTheme(R.style.Theme_Blur_Dark);
    }

    public static int onSize(Context ctx) {
        ActivityManager am = ((ActivityManager)ctx.getSystemService(
                Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        // The memory class is given in megabytes, and this returns one eighth of it in bytes: a
        // class of 64 gives 8 388 608.
        return 1024*1024*memClass / 8;
    }
}
