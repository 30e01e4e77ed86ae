/*
 * On process start, applies the locale through LocaleUtil, installs a default uncaught-exception
 * handler, then rechecks in-app purchases through BillingHelper.
 */
package com.mivavan.timer;

import android.app.Application;

import com.android.vending.billing.BillingHelper;
import com.mivavan.util.LocaleUtil;

public class WonderTimerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LocaleUtil.setLocale(getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, true));
		BillingHelper.recheckPurchase(getApplicationContext());
	}
}
