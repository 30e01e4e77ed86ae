/*
 * Shared constants: broadcast actions and extra keys, request and origin codes, theme ids and mode
 * ids.
 */
package com.mivavan.timer.util;

public interface Const {
    public static final String ACTION_SEND_TIMER = "action_send_timer";
    /**
     * SecTicker broadcasts this action with the dismissed timer stored under EXTRAS_TIMER.
     */
    public static final String ACTION_SEND_TIMER_DISMIS = "action_send_timer_dismis";
    public static final String ACTION_SEND_TIMER_ADD_TIME = "action_send_timer_add_time";
    public static final String ACTION_BIND_SERVICE_COMPLETE = "action_bind_complete";
    public static final String ACTION_CHANGE_COLOR = "action_change_color";

    public static final String EXTRAS_TIMER = "extras_timer";
    public static final String EXTRAS_TIME_ADD = "extras_time_add";

    public static final float SOUND_LONG = 1f;
    public static final float SOUND_MEDIUM = 0.5f;
    /**
     * Written as 1f/12f so the division is done in float, giving about 0.0833, where integer
     * division would give 0.
     */
    public static final float SOUND_SHORT = 1f/12f;

    public static final int REQUEST_CODE_RUNNING = 101;
    public static final int REQUEST_EDIT_TIMER = 102;
    public static final int REQUEST_START_QUICK = 103;
    public static final int REQUEST_CODE_UPDATE_PRO = 104;
    public static final int REQUEST_CODE_SETTINGS	 = 104;

    public static final int FROM_RUNNING  = 202;
    public static final int FROM_SETTINGS = 203;
    public static final int FROM_PRESET   = 201;

    /**
     * MyConfig and Cache compare the stored theme preference against these values.
     */
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    public static final int TO_PRESET   = 301;
    public static final int TO_RUNNING   = 302;

    public static final int SMART_RISE_DURATION = 15;

    static final public int MODE_IMAGE = 1;
    static final public int MODE_ICON = 2;

    public static final String EXTRAS_RESTART = "extras_restart";
    public static final String FROM_ACTIVITY = "from_activity";
    public static final String TO_ACTIVITY = "TO_ACTIVITY";
}
