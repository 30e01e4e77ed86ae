/*
 * Holds one countdown timer's settings and running state, rebuilds it from a database cursor or a
 * Parcel, and renders it as a notification or a home-screen widget view. All time values are
 * milliseconds. A run ends at start time plus duration plus an adjustable delta. When the snooze
 * length is positive, the snooze start and snooze length take the place of start time and duration
 * in most of these calculations. Repeating timers wrap their elapsed time by the cycle length.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.mivavan.timer.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.Shared;

import java.io.FileNotFoundException;

public class Timer implements Parcelable {

    private int mID;

    /**
     * Snooze length in milliseconds; any value above 0 switches the expiry and remaining-time math
     * to the snooze window.
     */
    private long mSnooze;

    /**
     * Configured duration in milliseconds, which getHour, getMin and getSec split for display.
     */
    private long mTime;

    /**
     * Wall-clock start in milliseconds; isStarted treats values below 1 as not started, and
     * genWidget treats values above 0 as running.
     */
    private long mStartTime;

    private long mSnoozeStartTime;

    /**
     * Milliseconds added to the run length, or taken from it when negative; addDeltaTime keeps it
     * from pushing the end into the past.
     */
    private long mDeltaTime;

    private long mDeltaStartTime;

    private Uri mIcon;

    private Uri mImageUri;

    private boolean mIsRepeat;

    private String mLabel = "";

    private int mWidgetId;

    private RingtoneInfo mRingtone;

    /**
     * Number of completed cycles; isExpired moves the deadline out by one duration per loop. It is
     * read from the cursor but not parceled.
     */
    private int mLoopCount = 0;

    private int mMode = Const.MODE_ICON;

    /**
     * Intent extra key: the notification stores this whole Timer under it, while the widget stores
     * only the type, as a long.
     */
    public static final String INFO = "info";

    private long mType;

    public void setGraphicMode(int mode) {
        mMode = mode;
    }

    public int getGraphicMode() {
        return mMode;
    }

    public void setWidgetId(int id) {
        mWidgetId = id;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setType(long type) {
        mType = type;
    }

    public long getType() {
        return mType;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public void setImageUri(Uri uri) {
        mImageUri = uri;
    }
    /**
     * A null or empty string clears the URI instead of parsing it.
     */
    public void setImageUri(String uri) {
        if(TextUtils.isEmpty(uri)) mImageUri = null;
        else mImageUri = Uri.parse(uri);
    }

    public Timer() {

    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    /**
     * Adds value to the delta, but clamps a cut so the remaining time ends at zero at most.
     * Example: with 30 000 ms left, a value of -50 000 becomes -30 000, so the timer ends now; a
     * value of +10 000 is added unchanged.
     */
    public void addDeltaTime(long value) {

        long leftTime = 0;
        // The remaining time is measured over the snooze window when snoozing and over the main
        // run otherwise; both include the current delta.
        if (getSnooze() > 0) {
            leftTime = getSnooze() + getDeltaTime() + getSnoozeStartTime() - System.currentTimeMillis();
        } else {
            leftTime = getTime() + getDeltaTime() + getStartTime() - System.currentTimeMillis();
        }

        //delta must be in range of -left and infinity
        long newDelta = value;
        // When the timer is already overdue, a small positive value is raised so the remaining
        // time becomes exactly zero. Example: leftTime -5 000 and value 1 000 give a newDelta of 5
        // 000.
        if(-value > leftTime) newDelta = -leftTime;

        mDeltaTime += newDelta;
    }

    /**
     * Returns the remaining milliseconds, which are negative once a non-repeating run is overdue.
     * For a repeating timer without a snooze, the result stays within one cycle because
     * getPassedTime wraps.
     */
    public long getLeftTime() {
        long passedTime = getPassedTime();
        long sumTime = getSumTime();
        return sumTime - passedTime;
    }

    public long getPassedTime() {
        if (!isRepeat()) {
            return getSnooze() > 0 ? System.currentTimeMillis() - getSnoozeStartTime() : System.currentTimeMillis() - getStartTime();
        }
        // Elapsed time wraps by the cycle length time+delta. Example: start 0, time 60 000, delta
        // 0 and now 150 000 give 30 000 ms passed in the third cycle. A cycle length of 0 throws
        // an ArithmeticException.
        return (System.currentTimeMillis() - getStartTime()) % (getTime() + getDeltaTime());
    }

    public long getSumTime() {
        return getSnooze() > 0 ? getSnooze() + getDeltaTime() : getTime() + getDeltaTime();
    }

    public void setDeltaTime(long time) {
        mDeltaTime = time;
    }

    public long getDeltaStartTime() {
        return mDeltaStartTime;
    }

    public void setDeltaStartTime(long time) {
        mDeltaStartTime = time;
    }

    /**
     * The notification id equals the timer ID, so notifications posted for the same timer share
     * one id.
     */
    public int genNotificationId() {
        return getID();
    }

    public Timer(boolean preset, boolean vibrate, boolean repeat, int time,
                 int premindTime, int snooze, String label, String content, String icon,
                 String color, long startTime, RingtoneInfo ringtone) {
        setRepeat(repeat);
        setTime(time);
        setSnoozeDuration(snooze);
        setLabel(label);
        setStartTime(startTime);
        setRingtone(ringtone);
    }

    /**
     * Expiry is strict (greater than), with the deadline at start + time*(loops+1) + delta.
     * Example: start 0, time 60 000, loop count 2 and delta 0 expire once now exceeds 180 000.
     * While snoozing, only the snooze window counts.
     */
    public boolean isExpired() {

        boolean isExpired = false;
        if (mSnooze > 0) {
            if (System.currentTimeMillis() - getSnoozeStartTime() > getSnooze() + getDeltaTime())
                isExpired = true;
        } else {
            if (System.currentTimeMillis() - getStartTime() > getTime() * (mLoopCount + 1) + getDeltaTime())
                isExpired = true;
        }
        return isExpired;
    }

    public boolean isStarted() {
        return mStartTime >= 1;
    }

    public long getSnooze() {
        return mSnooze;
    }

    public void setSnoozeDuration(long dur) {
        mSnooze = dur;
    }

    public void setStartSnoozeTime(long time) {
        this.mSnoozeStartTime = time;
    }

    public long getSnoozeStartTime() {
        return mSnoozeStartTime;
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        mID = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public boolean isRepeat() {
        return mIsRepeat;
    }

    public void setRepeat(boolean repeat) {
        mIsRepeat = repeat;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long time) {
        mStartTime = time;
    }

    public RingtoneInfo getRingtone() {
        return mRingtone;
    }

    public void setRingtone(RingtoneInfo info) {
        mRingtone = info;
    }

    /**
     * Builds a notification showing the time left, or the time overdue once the end has passed.
     * Its one action sends this Timer to SecTicker's dismiss action, and tapping the notification
     * relaunches the app.
     */
    public Notification genNotification(Context context) {

        long left = 0;
        // Repeating timers use the cycle-wrapped remaining time. The others work from the absolute
        // end time, so the value goes negative when overdue.
        if (isRepeat()) {
            left = getLeftTime();
        } else {
            long endTime = (getSnooze() > 0 ? getSnoozeStartTime() + getSnooze() + getDeltaTime() : getStartTime() + getTime() + getDeltaTime());
            left = endTime - System.currentTimeMillis();
        }
        long magnitude = Math.abs(left);
        // Rounds to the nearest second before splitting into hours, minutes and seconds. Example:
        // 3 725 600 ms becomes 3 726 s, which gives 1 h, 2 min, 6 s.
        int totalSec = (int) (magnitude / 1000f + 0.5f);
        int hour = totalSec / 3600;
        totalSec = totalSec % 3600;
        int min = totalSec / 60;
        totalSec = totalSec % 60;
        int sec = totalSec;

        // This fallback pattern is used only when the plural resource lookup throws.
        String content = "Go off in %1$02d:%2$02d";
        String actionLabel = context.getString(R.string.dismiss);
        // A non-negative remaining time shows a countdown with a Stop label; an overdue time uses
        // the expire strings and keeps the Dismiss label.
        if (left >= 0) {
            if (hour == 0) {
                try {
                    content = context.getResources().getQuantityString(
                            R.plurals.notification_content_without_hour, 1, min, sec);
                } catch (Throwable t) {
                    content = String.format(content, min, sec);
                }
            } else {
                try {
                    content = context.getResources().getQuantityString(
                            R.plurals.notification_content, 1, hour, min, sec);
                } catch (Throwable t) {
                    content = String.format(content, min, sec);
                }
            }
            actionLabel = context.getString(R.string.stop);
        } else {
            if (hour == 0) {
                content = String.format(
                        context.getString(R.string.expire_content_without_hour),
                        min, sec);
            } else {
                content = String.format(
                        context.getString(R.string.expire_content), hour, min, sec);
            }
        }

        Intent dismiss = new Intent(context, SecTicker.class);
        dismiss.setAction(SecTicker.ACTION_DISMISS_TIMER);
        // The whole Timer goes into the intent through writeToParcel.
        dismiss.putExtra(INFO, this);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all timers share one PendingIntent, whose
        // extras are replaced by the most recent call.
        PendingIntent dpi = PendingIntent.getService(context, 0, dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        // setFlags replaces any flags already set on the launch intent, rather than adding to
        // them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The notification follows the app-wide graphic preference, not this timer's own graphic
        // mode.
        boolean iconMode = PrefHelper.getInstance(context).getGraphic() == Const.MODE_ICON;

        Notification notification = null;

        // Jelly Bean and later use Notification.Builder with an action button. Older versions use
        // a custom RemoteViews layout with its own dismiss button.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pi)
                    .setContentText(content)
                    .setContentTitle(TextUtils.isEmpty(getLabel()) ? context.getString(R.string.app_name) : getLabel())
                    .setWhen(getStartTime())
                    .addAction(R.drawable.ic_clear_normal, actionLabel, dpi);

            // A failed image load only leaves out the large icon; the notification is still built.
            try {
                Bitmap bitmap = Shared.getImageBitmapWithSize(context, iconMode ? getIcon() : getImageUri(),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                        iconMode ? Color.WHITE : 0);
                builder.setLargeIcon(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notification = builder.build();
        } else {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
            views.setTextViewText(R.id.tvLabel, TextUtils.isEmpty(getLabel()) ? context.getString(R.string.app_name) : getLabel());
            views.setTextViewText(R.id.tvTime, content);
            views.setTextViewText(R.id.btDismiss, actionLabel);
            views.setOnClickPendingIntent(R.id.btDismiss, dpi);

            try {
                Bitmap bitmap = Shared.getImageBitmapWithSize(context, iconMode ? getIcon() : getImageUri(),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                        iconMode ? Color.WHITE : 0);
                views.setImageViewBitmap(R.id.ivIcon, bitmap);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            notification = new Notification(R.drawable.ic_notification, getLabel(), getStartTime());
            notification.contentView = views;
            notification.contentIntent = pi;
        }

        return notification;
    }

    /**
     * Builds the widget view. Tapping it sends this timer's type to SecTicker's add-from-widget
     * action, and the view shows the start or stop state, the label, and the time.
     */
    public RemoteViews genWidget(Context context) {
        boolean iconMode = getGraphicMode() == Const.MODE_ICON;
        boolean isLightTheme = PrefHelper.getInstance(context).getTheme() == Const.THEME_LIGHT;

        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayoutId(isLightTheme, iconMode));

        Intent intent = new Intent(context, SecTicker.class);
        // Appending the current time makes each action string unique, so each call creates its own
        // PendingIntent instead of updating an earlier one's extra.
        intent.setAction(SecTicker.ACTION_ADD_TIMER_FROM_WIDGET + "_" + System.currentTimeMillis());
        intent.putExtra(INFO, this.getType());
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.forClick, pi);
        views.setTextViewText(R.id.tvLabel, getLabel());
        views.setImageViewResource(R.id.ivState,
                getStartTime() > 0 ? R.drawable.widget_stop : R.drawable.widget_start);

        // A running timer with time left shows its remaining time; otherwise the full configured
        // duration is shown.
        long time = getStartTime() > 0 ? getLeftTime() > 0 ? getLeftTime() : getTime() : getTime();

        // Splits milliseconds by truncation. Example: 3 725 600 ms gives 1 h, 2 min, 5 s.
        int hour = (int) (time / 3600000L);
        int min = (int) ((time - 3600000 * hour) / 60000L);
        int sec = (int) ((time - 3600000 * hour - 60000 * min) / 1000L);

        if (TextUtils.isEmpty(getLabel())) {
            views.setViewVisibility(R.id.tvLabel, View.GONE);
        } else {
            views.setTextViewText(R.id.tvLabel, getWidgetLabel(context));
            views.setViewVisibility(R.id.tvLabel, View.VISIBLE);
        }

        // With an hour or more, the large text shows hours and the small text minutes; otherwise
        // they show minutes and seconds.
        if (hour > 0) {
            views.setTextViewText(R.id.tvTimeBig, hour + "");
            views.setTextViewText(R.id.tvTimeSmall,
                    String.format(context.getString(R.string.widget_min_small), min));
        } else {
            views.setTextViewText(R.id.tvTimeBig, min + "");
            views.setTextViewText(R.id.tvTimeSmall,
                    String.format(context.getString(R.string.widget_sec_small), sec));
        }

        try {
            // Icon mode loads the icon tinted for the theme, and genWidgetIcon insets it. Image
            // mode loads a rounded bitmap, which genWidgetIcon returns unchanged.
            if (iconMode) {
                views.setImageViewBitmap(
                    R.id.ivIcon,
                    genWidgetIcon(
                        context,
                        Shared.getImageBitmapWithSize(
                                context,
                                getIcon(),
                                context.getResources().getDimensionPixelSize(R.dimen.widget_icon_size),
                                context.getResources().getDimensionPixelSize(R.dimen.widget_icon_size),
                                isLightTheme ? context.getResources().getColor(R.color.widget_icon_time_light) : context.getResources().getColor(R.color.widget_icon_time_dark)
                        ),
                        isLightTheme,
                        iconMode
                    )
                );
            } else {
                views.setImageViewBitmap(
                        R.id.ivIcon,
                        genWidgetIcon(
                            context,
                            Shared.getRoundedImageBitmap(
                                    context,
                                    getImageUri(),
                                    context.getResources().getDimensionPixelSize(R.dimen.widget_icon_size),
                                    context.getResources().getDimensionPixelSize(R.dimen.widget_icon_size)
                            ),
                            isLightTheme,
                            iconMode
                        )
                );
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return views;
    }

    // Shortens the label with "..." so it fits the widget's label width
    private String getWidgetLabel(Context context) {

        if(TextUtils.isEmpty(mLabel)) return "";
        float maxWidth = context.getResources().getDimension(R.dimen.widget_label_max_width);

        Paint paint = new Paint();
        paint.setTextSize(context.getResources().getDimension(R.dimen.widget_label_size));
        Rect boundsRect = new Rect();
        paint.getTextBounds(getLabel(), 0, getLabel().length(), boundsRect);

        // The label is returned as it is when its full measured width is below the limit.
        if(boundsRect.width() < maxWidth) return getLabel();

        int maxLength = getLabel().length();

        // Grows the prefix one character at a time, and the first prefix whose "..." version is
        // too wide is cut back by one character. Example: if "Morni..." is the first that is too
        // wide, "Morn..." is returned.
        int i = 1;
        do {
            paint.getTextBounds(getLabel().substring(0, i) + "...", 0, i + 3, boundsRect);
            if(boundsRect.width() > maxWidth) {
                return getLabel().substring(0, i - 1) + "...";
            }
        } while (++i < maxLength);

        // If every shorter prefix fits, the label minus its last character gets the ellipsis.
        return getLabel().substring(0, i - 1) + "...";
    }

    private int getWidgetLayoutId(boolean isLightTheme, boolean iconMode) {
        return isLightTheme ? R.layout.layout_widget_light : R.layout.layout_widget_dark;
    }

    /**
     * In icon mode, redraws the bitmap onto a new canvas of the same size, inset by a tenth of the
     * width on each side; for example, a 100 px icon is drawn into 10..90. Any other input,
     * including null, is returned unchanged.
     */
    private Bitmap genWidgetIcon(
            Context context,
            Bitmap icon,
            boolean isLightTheme,
            boolean iconMode) {

        if(icon != null && iconMode) {
            Bitmap nbm = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
            Canvas canvas = new Canvas(nbm);
            Drawable d = new BitmapDrawable(context.getResources(), icon);
            Rect bounds = new Rect();
            bounds.left = bounds.top = (int) (icon.getWidth()/10F);
            bounds.right = bounds.bottom = (int) (9f * icon.getWidth()/10F);
            d.setBounds(bounds);
            d.draw(canvas);

            // The source bitmap is recycled, so callers must not use the bitmap they passed in
            // afterwards.
            icon.recycle();
            icon = nbm;
        }

        return icon;
    }


    /**
     * These getters split mTime by truncation for display. Example: 5 430 000 ms gives 1 h, 30
     * min, 30 s.
     */
    public int getHour() {
        return (int) (mTime / 1000L / 3600L);
    }

    public int getMin() {
        return (int) ((mTime / 1000L) % 3600L / 60L);
    }

    public int getSec() {
        return (int) ((mTime / 1000L) % 60L);
    }

    public void setIcon(String uri) {
        if(TextUtils.isEmpty(uri)) mIcon = null;
        else mIcon = Uri.parse(uri);
    }

    public void setIcon(Uri icon) {
        mIcon = icon;
    }

    public Uri getIcon() {
        return mIcon;
    }

    /**
     * Sets the loop count to the number of whole durations since start rather than adding one.
     * Example: 125 000 ms elapsed with a time of 60 000 gives 2. A time of 0 throws an
     * ArithmeticException.
     */
    public void increaseLoopCount() {
        mLoopCount = (int) ((System.currentTimeMillis() - getStartTime()) / getTime());
    }

    public void resetLoopCount() {
        mLoopCount = 0;
    }

    public int getLoopCount() {
        return mLoopCount;
    }

    public void setLoopCount(int value) {
        mLoopCount = value;
    }

    /**
     * Timers are equal by ID alone, and TimerManager's list lookups and replacements rely on this.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && mID == ((Timer) o).mID;
    }

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each optional field is preceded
     * by a 1/0 presence flag. Loop count and graphic mode are not parceled, so a copy has 0 and
     * MODE_ICON.
     */
    protected Timer(Parcel in) {
        mID = in.readInt();
        setTime(in.readLong());
        setStartTime(in.readLong());
        setRepeat(in.readInt() == 1);
        setLabel(in.readString());
        setSnoozeDuration(in.readLong());
        setStartSnoozeTime(in.readLong());
        setDeltaTime(in.readLong());
        setDeltaStartTime(in.readLong());
        setWidgetId(in.readInt());
        setType(in.readLong());
        if (in.readInt() == 1) {
            setIcon(in.readString());
        }
        if(in.readInt() == 1) {
            setImageUri(in.readString());
        }

        if (in.readInt() == 1) {
            // No fifth ringtone value is parceled, so the last constructor argument is 0 here, as
            // in the cursor constructor.
            setRingtone(new RingtoneInfo(in.readInt(), in.readString(), in.readString(), in.readInt(), 0));
        }
    }

    /**
     * Reads columns by position, 0 to 16, so the query's column order must match exactly. A null
     * cursor leaves a default Timer, and the widget id and graphic mode are never read here.
     */
    public Timer(Cursor c) {
        if (c != null) {
            mID = c.getInt(0);
            mTime = c.getLong(1);
            setIcon(c.getString(2));
            mLabel = c.getString(3);
            mIsRepeat = c.getInt(4) == 1;
            mStartTime = c.getLong(5);
            setRingtone(new RingtoneInfo(
                    c.getInt(6),
                    c.getString(7),
                    c.getString(8),
                    c.getInt(9),
                    0));
            setSnoozeDuration(c.getLong(10));
            setStartSnoozeTime(c.getLong(11));
            setDeltaTime(c.getLong(12));
            setDeltaStartTime(c.getLong(13));
            setLoopCount(c.getInt(14));
            setImageUri(c.getString(15));
            setType(c.getLong(16));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeLong(mTime);
        dest.writeLong(mStartTime);
        dest.writeInt(mIsRepeat ? 1 : 0);
        dest.writeString(mLabel);
        dest.writeLong(mSnooze);
        dest.writeLong(mSnoozeStartTime);
        dest.writeLong(mDeltaTime);
        dest.writeLong(mDeltaStartTime);
        dest.writeInt(mWidgetId);
        dest.writeLong(mType);
        // A 0 flag marks an absent icon, image or ringtone, and the reader then skips that entry's
        // values.
        if (getIcon() != null) {
            dest.writeInt(1);
            dest.writeString(mIcon.toString());
        } else {
            dest.writeInt(0);
        }
        if (getImageUri() != null) {
            dest.writeInt(1);
            dest.writeString(mImageUri.toString());
        } else {
            dest.writeInt(0);
        }
        if (mRingtone != null) {
            dest.writeInt(1);
            dest.writeInt(mRingtone.getID());
            dest.writeString(mRingtone.getTitle());
            dest.writeString(mRingtone.getPath());
            dest.writeInt(mRingtone.getStreamType());
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id - " + getID()).append("\n").append("name - " + getLabel()).append("\n").append("time - " + getTime())
        .append("\n").append("icon - " + getIcon()).append("\n").append("start time - " + getStartTime()).append("\n");
        return sb.toString();
    }
}
