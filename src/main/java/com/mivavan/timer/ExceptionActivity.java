/*
 * Crash report screen. The static startActivity turns a throwable into its class's simple name and
 * its full printed stack trace, passes both as extras, and starts this activity in a new task.
 * onCreate reads the extras back. The report button sends an email whose subject holds the app
 * name, version and exception name, and whose body holds device info, app info and the stack
 * trace, then finishes. The guide button opens the support URL. The static helpers take a Context,
 * so other callers can use them too.
 */
package com.mivavan.timer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.mivavan.about.Intents;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionActivity extends BaseActivity implements View.OnClickListener {

	public static final String EXCEPTION = "EXCEPTION";
	public static final String STACKTRACE = "STACKTRACE";
	
	private String mStackTrace;
	private String mExceptionName;
	
	public static void startActivity(Context caller, Throwable ex) {
		startActivity(caller, ex, false);
	}
	
	public static void startActivity(Context caller, Throwable ex, boolean isLauncher) {
		// get the error which caused the crash
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        
        Intent intent = new Intent(caller, ExceptionActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity, such as the one
        // ExceptionHandler holds.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXCEPTION, ex.getClass().getSimpleName());
        intent.putExtra(STACKTRACE, stackTrace.toString());
        caller.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception);
		
		mExceptionName = getIntent().getStringExtra(EXCEPTION);
		mStackTrace = getIntent().getStringExtra(STACKTRACE);
		
		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_guide).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_report) {
			startEmailIntent(this, getString(R.string.support_email), buildTitle(mExceptionName), buildReport(mStackTrace));
			finish();
		} else if(v.getId() == R.id.btn_guide){
			Intents.openUrl(this, R.string.support_url);
		}
	}
	
	private String buildReport(String stackTrace) {
		// The body has a device block, a blank line, the app block, then the trace under EXCEPTION
		// DETAILS.
		return String.format("DEVICE INFORMATION:\n%s\n%s\n\n\nEXCEPTION DETAILS:\n%s",
				 getDeviceInfo(), getAppInfo(this), stackTrace);
	}

	private String buildTitle (String title) {
		String appName = getString(R.string.app_name);
		String version = getAppVersionName(getPackageName(), this);
		// Gives a subject such as "[<app name> <version>] Exception report -
		// NullPointerException". The version part is empty if the lookup failed.
		return String.format("[%s %s] Exception report - %s",appName, version, title);
	}
	
	public static String getDeviceInfo() {
		String deviceInfo = "";

		deviceInfo += "Manufactor: " + android.os.Build.MANUFACTURER;
		deviceInfo += "\n" + "Model: " + android.os.Build.MODEL;
		deviceInfo += "\n" + "Android version: " + android.os.Build.VERSION.RELEASE;

		return deviceInfo;
	}
	
	public static String getAppInfo(Context con) {
		String appInfo = "";
		
		appInfo = "Application: " + con.getString(R.string.app_name);
		String version = getAppVersionName(con.getPackageName(), con);
		appInfo += " " + version + "\n";		
		
		String packageName = "Package: " + con.getPackageName();
		
		appInfo += packageName;
		
		return appInfo;
	}
	
	/**
	 * Reads versionName from the package info of the given context's package. Any failure leaves
	 * the empty string.
	 */
	public static String getAppVersionName(String appId, Context con) {

		String version = "";
		try {
			PackageInfo pInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
			version = pInfo.versionName;

		} catch (Exception e) {

		}

		return version;
	}
	
	/**
	 * Sends to the single given address with the subject and text as extras. NEW_TASK allows a
	 * non-Activity context. Any failure to start, such as no app handling ACTION_SEND, is only
	 * printed.
	 */
	public static void startEmailIntent(Context context, String email, String title, String content) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(emailIntent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
