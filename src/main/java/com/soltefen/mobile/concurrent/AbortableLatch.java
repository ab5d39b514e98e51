/*
 * A CountDownLatch whose waits throw TaskInterruptedException once aborted is set, so a thread
 * that releases waiters by counting down can tell them the wait was cancelled rather than
 * completed.
 */
package com.soltefen.mobile.concurrent;

import com.soltefen.mobile.errors.TaskInterruptedException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbortableLatch extends CountDownLatch {

    public volatile boolean aborted;

    public AbortableLatch(int count) {
        super(count);
        aborted = false;
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (aborted) {
            throw new TaskInterruptedException();
        }
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // The flag is checked even after a timed-out wait, so an abort wins over returning false.
        boolean result = super.await(timeout, unit);
        if (aborted) {
            throw new TaskInterruptedException();
        }
        return result;
    }
}
