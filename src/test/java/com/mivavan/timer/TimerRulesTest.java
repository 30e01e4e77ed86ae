/*
 * Checks Timer's left-time and expiry arithmetic and TimerManager's bookkeeping against the real
 * wall clock. Each timer is built by timer(), which moves its start back by a given number of
 * milliseconds. Times are compared with assertNear, so the milliseconds that pass while a test
 * runs do not fail it.
 */
package com.mivavan.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivavan.timer.model.Timer;
import com.mivavan.timer.model.TimerManager;
import com.mivavan.timer.service.SecTicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the main screen rests on: a timer's time arithmetic and TimerManager (the running limit
 * is tested from the screen, in MainScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TimerRulesTest {

    private static final long MIN = 60000L;
    /**
     * Allows for wall-clock drift between building a timer and reading it. It is also used to push
     * a start back just past the end, so expiry is certain.
     */
    private static final long SLACK = 2000L;

    @Test
    public void oneShotCountsFromStartAndDeltaMovesTheEndButNotBelowZero() {
        Timer t = timer(10, 10 * MIN, 4 * MIN);
        assertNear(6 * MIN, t.getLeftTime());
        assertFalse(t.isExpired());
        t.addDeltaTime(2 * MIN);
        assertNear(8 * MIN, t.getLeftTime());
        // Trace: 10 min total with 4 gone plus 2 gives 8 left. Subtracting 20 would give -12, but
        // the left time comes out near zero.
        t.addDeltaTime(-20 * MIN);
        assertNear(0, t.getLeftTime());
        assertTrue(t.getLeftTime() <= 0);
        // The left time is about zero but may still be a few ms positive; moving the start back by
        // SLACK makes it clearly negative before the expiry check.
        t.setStartTime(t.getStartTime() - SLACK);
        assertTrue(t.isExpired());
    }

    @Test
    public void snoozeCountsFromItsOwnStartAndDeltaClampsThere() {
        Timer t = timer(10, 10 * MIN, 30 * MIN);
        t.setSnoozeDuration(5 * MIN);
        // A 5 min snooze started 1 min ago leaves about 4 min. That figure follows the snooze
        // start, not the main start 30 min back.
        t.setStartSnoozeTime(System.currentTimeMillis() - MIN);
        assertNear(4 * MIN, t.getLeftTime());
        assertFalse(t.isExpired());
        t.addDeltaTime(-20 * MIN);
        // A -20 min delta is held at -4 min, the time the snooze still had left.
        assertNear(-4 * MIN, t.getDeltaTime());
        t.setStartSnoozeTime(t.getSnoozeStartTime() - SLACK);
        assertTrue(t.isExpired());
    }

    @Test
    public void repeatingCountsWithinALoopAndExpiresOncePerLoop() {
        // A 1 min loop started 2.5 min ago is half a minute into its third loop, so 30 s are left.
        // The timer reports expired while fewer loops have been counted than have passed.
        Timer t = timer(10, MIN, 5 * MIN / 2);
        t.setRepeat(true);
        assertNear(MIN / 2, t.getLeftTime());
        assertTrue(t.isExpired());
        t.increaseLoopCount();
        assertEquals(2, t.getLoopCount());
        assertFalse(t.isExpired());
        // Moving the start back one more loop ends another loop (3.5 min passed against a count of
        // 2), so it expires again.
        t.setStartTime(t.getStartTime() - MIN);
        assertTrue(t.isExpired());
    }

    @Test
    public void managerKeepsOneTimerPerIdAndSetTimerOnlyReplacesHeldOnes() {
        // TimerManager is given a created SecTicker service; only the manager's own bookkeeping is
        // checked here.
        TimerManager manager = new TimerManager(Robolectric.buildService(SecTicker.class).create().get());
        manager.addTimer(timer(10, MIN, 0));
        // Same id 10: the second add replaces the first, as the 2 min time read back shows.
        manager.addTimer(timer(10, 2 * MIN, 0));
        assertEquals(1, manager.getTimerCount());
        assertEquals(2 * MIN, manager.getNextTimer().getTime());
        // Id 11 is not held, so setTimer neither adds it nor replaces anything.
        manager.setTimer(timer(11, MIN, 0));
        assertEquals(1, manager.getTimerCount());
        assertFalse(manager.contains(timer(11, MIN, 0)));
    }

    @Test
    public void nextTimerIsTheSoonestStillCounting() {
        TimerManager manager = new TimerManager(Robolectric.buildService(SecTicker.class).create().get());
        Timer overdue = timer(10, MIN, 2 * MIN);
        manager.addTimer(overdue);
        // A lone overdue timer is still returned as the next one.
        assertSame(overdue, manager.getNextTimer());
        Timer later = timer(11, 5 * MIN, 0);
        Timer sooner = timer(12, 2 * MIN, 0);
        manager.addTimer(later);
        manager.addTimer(sooner);
        // Once counting timers are held, the overdue one is passed over, and 2 min left beats 5
        // min left.
        assertSame(sooner, manager.getNextTimer());
        manager.removeTimer(later);
        manager.removeTimer(sooner);
        // Only the overdue timers 10 and 13 remain held, and no next timer is returned.
        manager.addTimer(timer(13, MIN, 3 * MIN));
        assertNull(manager.getNextTimer());
    }

    /**
     * Builds a one-shot timer whose start lies startedAgo ms before now; all times are in ms.
     */
    private static Timer timer(int id, long time, long startedAgo) {
        Timer t = new Timer();
        t.setID(id);
        t.setTime(time);
        t.setStartTime(System.currentTimeMillis() - startedAgo);
        return t;
    }

    /**
     * Passes when the two values differ by at most SLACK ms.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= SLACK);
    }
}
