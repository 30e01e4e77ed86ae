/*
 * Handler for uncaught exceptions. It prints the trace, opens ExceptionActivity with the held
 * context, and when shouldKill is set, kills its own process and exits with code 10. If launching
 * the report fails, the trace is printed again and the process is not killed.
 */
package com.mivavan.timer;

import android.content.Context;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	Context mContext = null;
	boolean shouldKill = false;
	
	public ExceptionHandler(Context con, boolean shouldKill) {
		mContext = con;
		this.shouldKill = shouldKill;
	}


	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		exception.printStackTrace();
		try {
			ExceptionActivity.startActivity(mContext, exception);
			if (shouldKill) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		} catch (Exception e) {
			exception.printStackTrace();

		}
	}
	
}
