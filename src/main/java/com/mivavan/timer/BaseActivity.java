/*
 * Shared support-library base of the app's screens; it adds no behaviour.
 */
package com.mivavan.timer;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
