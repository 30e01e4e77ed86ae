/*
 * Draws and removes home-screen timer widgets. onUpdate finds each widget's timer type in the
 * database and renders that timer's views, and onDeleted drops the widget link and the stored
 * timer of that type.
 */
package com.mivavan.timer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.Timer;

/**
 * Home-screen widget. Each widget ID is linked to a timer type by CreateWidgetActvity; the
 * widget draws the stored (non-running) timer of that type, and SecTicker redraws it while a
 * copy runs.
 */
public class TimerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DbHelper dbHelper = DbHelper.getInstance(context.getApplicationContext());
        // Each ID is handled on its own, so one unconfigured widget does not stop the others from
        // drawing.
        for (int appWidgetId : appWidgetIds) {
            // A widget still being configured has no row yet and is left as it is.
            Timer timer = dbHelper.getTimerAttachedToWidgetHasType(dbHelper.getWidgetTimerType(appWidgetId));
            if (timer != null) {
                appWidgetManager.updateAppWidget(appWidgetId, timer.genWidget(context.getApplicationContext()));
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        DbHelper dbHelper = DbHelper.getInstance(context.getApplicationContext());
        for (int appWidgetId : appWidgetIds) {
            // The type is read first, while the widget's link is still stored, and it is used
            // after the link is deleted.
            long type = dbHelper.getWidgetTimerType(appWidgetId);
            dbHelper.deleteWidgetId(appWidgetId);
            // Running copies of the timer are kept until they are dismissed.
            dbHelper.deleteItemHasType(type);
        }
    }
}
