/*
 * Runs UiAction callbacks on the Android main looper through a Handler, either fire-and-forget or
 * blocking the caller until the action ends. A call already on the main thread runs the action
 * inline. Otherwise the caller posts an ActionRunnable, and a waiting caller blocks on a fresh
 * AbortableLatch that the runnable counts down, then reads the runnable's failed flag. disable
 * releases a blocked caller by aborting the current latch and makes later off-thread calls fail
 * until enable is called.
 */
package com.soltefen.mobile.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.ErrorReporter;
import com.soltefen.mobile.errors.TaskInterruptedException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Off-thread callers are serialized on lock; each call posts its own ActionRunnable holding its
 * own latch.
 */
public class UiThreadExecutorImpl implements UiThreadExecutor {

    public static final Logger LOG = LoggerFactory.getLogger(UiThreadExecutorImpl.class);

    public final Handler handler;
    public final Object lock;
    /**
     * Holds the latch of the most recent off-thread call, which disable reads to release the
     * waiter. Because waiting happens inside the lock, at most one caller waits at a time.
     */
    public AbortableLatch latch;
    public final ErrorReporter errorReporter;
    public final ThreadCheck threadCheck;
    /**
     * Checked under the lock on every off-thread call; the main-thread path never reads it.
     */
    public volatile boolean disabled;

    public UiThreadExecutorImpl(ErrorReporter errorReporter) {
        this.threadCheck = new MainThreadCheck();
        handler = new Handler(Looper.getMainLooper());
        lock = new Object();
        this.errorReporter = errorReporter;
    }

    @Override
    public void disable() {
        // in order not to get dead locks, if using this object after disabled, reset the latch before disabling it
        AbortableLatch currentLatch = latch;
        // A count of zero means the action already counted down or nobody asked to wait, so
        // nothing is aborted.
        if (currentLatch != null && currentLatch.getCount() != 0) {
            // Set before counting down so that the released waiter sees it and throws
            // TaskInterruptedException instead of returning normally.
            currentLatch.aborted = true;
            // Latches created here start at 1, so this normally takes one countDown.
            while(currentLatch.getCount() > 0) {
                // release all waiting threads to avoid dead locks
                currentLatch.countDown();
            }
        }
        disabled = true;
    }

    private void executeOnUi(UiAction action, boolean waitForCompletion, long timeout) throws TaskInterruptedException {
        // On the main thread the action runs inline, even when disabled, and its exceptions reach
        // the caller unwrapped.
        if (((MainThreadCheck) threadCheck).isMainThread()) {
            LOG.log('d', "Already running on UIThread");
            action.execute();
            return;
        }
        // Holding the lock through the wait serializes off-thread callers: a second caller blocks
        // here until the first one's action ends, times out or is aborted.
        synchronized (lock) {
            if (disabled) {
                throw new TaskInterruptedException();
            }
            // the latch can be used only once so create new one
            latch = new AbortableLatch(1);
            ActionRunnable runner = new ActionRunnable();
            runner.runLatch = latch;
            runner.action = action;
            runner.waitForCompletion = waitForCompletion;
            handler.post(runner);
            if (waitForCompletion) {
                String threadName = Thread.currentThread().getName();
                try {
                    LOG.log('d', "Thread %s is about to wait for UIThread execution completion using lock %d", threadName, latch.hashCode());
                    // The boolean result is not used, so after an elapsed timeout the method goes
                    // on to the failure check; a timeout of zero or less returns at once.
                    latch.await(timeout, TimeUnit.SECONDS);
                    LOG.log('d', "Thread %s after ui thread execution action", threadName);
                } catch (TaskInterruptedException e) {
                    LOG.logException('e', "Thread %s aborted by sdk.", e, threadName);
                    throw e;
                } catch (InterruptedException ex) {
                    // Thread interrupted while waited
                    LOG.logException('e', "Thread %s timeout when waiting for ui execution", ex, threadName);
                    // An interrupted wait is treated as a failed action, so the caller gets
                    // UiActionFailedException.
                    runner.failed.set(true);
                }

                // getAndSet(false) also resets the flag.
                if (runner.failed.getAndSet(false)) {
                    LOG.log('e', "Failed executing action %s on ui thread.", action);
                    throw new UiActionFailedException();
                }
            }
        }
    }

    @Override
    public void enable() {
        disabled = false;
    }

    @Override
    public void runOnUi(UiAction action) {
        try {
            executeOnUi(action, false, -1);
        } catch (TaskInterruptedException ex) {
            LOG.logException('e', "UI execution aborted", ex);
        }
    }

    @Override
    public void runOnUiAndWait(UiAction action, long timeout) throws TaskInterruptedException {
        executeOnUi(action, true, timeout);
    }

    /**
     * One instance is created per call, so each posted action keeps its own latch and failure flag
     * even after a later call replaces latch.
     */
    public class ActionRunnable implements Runnable {

        public UiAction action;
        public AbortableLatch runLatch;
        public volatile boolean waitForCompletion = false;
        /**
         * Set on the main thread and read by the waiting caller after the latch releases it.
         */
        public AtomicBoolean failed = new AtomicBoolean(false);

        @Override
        public void run() {
            LOG.log('d', "On UI thread about to execute action");
            try {
                if (action != null) {
                    action.execute();
                }
            } catch (Exception ex) {
                LOG.logException('e', "Exception while performing action on ui thread", ex);
                failed.set(true);
            } catch (OutOfMemoryError ex) {
                errorReporter.report(ex);
            } finally {
                // Clearing action drops the reference after the run. Only a waiting caller needs
                // the countdown.
                action = null;
                if (waitForCompletion) {
                    runLatch.countDown();
                }
            }
        }
    }
}
