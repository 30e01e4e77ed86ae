/*
 * Keeps the in-memory list of running timers for SecTicker. On each tick, handleTicker routes
 * every timer to the expired or update callback, and the ticker is stopped once dismissals empty
 * the list. getNextTimer picks the timer due soonest. Membership uses Timer.equals, so timers
 * match by ID.
 */
package com.mivavan.timer.model;

import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.service.SecTicker;

import java.util.ArrayList;

public class TimerManager {
	private final ArrayList<Timer> mRunningTimers = new ArrayList<Timer>();
	private DbHelper mDbHelper;
    private SecTicker mTicker;
	
	public TimerManager(SecTicker ticker) {
        mTicker = ticker;
		mDbHelper = DbHelper.getInstance(mTicker.getApplicationContext());
	}
	
	/**
	 * A timer stays in the list after it expires until it is dismissed or removed, so it is
	 * dispatched as expired on every later tick.
	 */
	public void handleTicker() {
		synchronized (mRunningTimers) {
            for(int i = 0; i < mRunningTimers.size();i++) {
            Timer timer = mRunningTimers.get(i);
			if (timer.isExpired()) {
                mTicker.dispatchExpired(timer);
			} else {
                mTicker.dispatchUpdate(timer);
			}
			}
		}
	}
	
	/**
	 * Deletes the stored row first, then stops the ticker when no timer is left running.
	 */
	public void dismissTimer(Timer timer) {
		mDbHelper.deleteItem(timer);
		synchronized (mRunningTimers) {
			mRunningTimers.remove(timer);

			if (mRunningTimers.isEmpty()) {
				mTicker.stop();
			}
		}
	}

	/**
	 * A timer with the same ID is replaced by the new object and moved to the end of the list.
	 */
	public void addTimer(Timer timer) {
		synchronized (mRunningTimers) {
			if (mRunningTimers.contains(timer)) {
				mRunningTimers.remove(timer);
				mRunningTimers.add(timer);
			} else {
				mRunningTimers.add(timer);
			}
		}
	}

	public void removeTimer(Timer timer) {
		synchronized (mRunningTimers) {
			mRunningTimers.remove(timer);
		}
	}

	/**
	 * Swaps in the new object at the same position, which keeps the order; it does nothing if no
	 * timer has that ID.
	 */
	public void setTimer(Timer timer) {
		try {
			if (mRunningTimers.contains(timer)) {
				mRunningTimers.set(mRunningTimers.indexOf(timer), timer);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public int getTimerCount() {
		return mRunningTimers.size();
	}

	/**
	 * Returns the timer with the smallest non-negative time left, or null if all are overdue; a
	 * lone timer is returned whatever its time. Example: times left of -5 000, 40 000 and 10 000
	 * select the third.
	 */
	public Timer getNextTimer() {
		if (mRunningTimers.size() == 1) {
			return mRunningTimers.get(0);
		} else if (!mRunningTimers.isEmpty()) {

			Timer timer = mRunningTimers.get(0);
			long timeLeft = timer.getLeftTime();
			for (int i = 1; i < mRunningTimers.size(); i++) {
				Timer t = mRunningTimers.get(i);
				long left = t.getLeftTime();
				if (left >= 0 && (left < timeLeft || timeLeft < 0)) {
					timeLeft = left;
					timer = t;
				}
			}
			if (timeLeft >= 0) {
				return timer;
			}
		}
		return null;
	}

	public boolean contains(Timer timer) {
		return mRunningTimers.contains(timer);
	}
}
