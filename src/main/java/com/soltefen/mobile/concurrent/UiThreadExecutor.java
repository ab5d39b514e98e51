package com.soltefen.mobile.concurrent;

import com.soltefen.mobile.errors.TaskInterruptedException;

/**
 * Helper class to run action on ui thread.
 * Optionally waits for the action to complete, for example to get the state of ui after the action was performed.
 */
public interface UiThreadExecutor {

    /**
     * Action to perform on the ui thread.
     */
    interface UiAction {
        void execute();
    }

     /**
      * Lets actions run again after disable; waiters already aborted stay aborted.
      */
     void enable();

    /**
     * Will unblock all locking threads so that no hangs will happen due to concurrency issues.
     * Further attempts to run an action off the ui thread fail with {@link TaskInterruptedException} until enabled again.
     */
    void disable();

    /**
     * Does not wait for the action to complete.
     */
    void runOnUi(UiAction action);

    /**
     * Execute action on ui and wait for completion for no longer than the specified number of seconds.
     * @param action The action to perform on the ui thread.
     * @param timeout Only wait for completion for this number of seconds.
     * @throws TaskInterruptedException If the wait was aborted because this executor was disabled
     */
    void runOnUiAndWait(UiAction action, long timeout) throws TaskInterruptedException;

    /**
     * Interface to check on which thread we are currently.
     */
    interface ThreadCheck {
    }
}
