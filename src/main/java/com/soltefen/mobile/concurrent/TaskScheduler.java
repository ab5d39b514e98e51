/*
 * Declares the scheduling contract used by ScheduledTaskManager, where each TaskType keys one
 * single-task slot and one repeating-task slot, and each BoundedTaskType keys a list of pending
 * futures capped by its limit. The two enum flags decide which tasks lifecycle events suspend or
 * cancel.
 */
package com.soltefen.mobile.concurrent;

import com.soltefen.mobile.errors.TaskScheduleException;

import java.util.concurrent.TimeUnit;

public interface TaskScheduler {

    enum TaskType {
        Service(true, true),
        Event(false),
        Activity(false),
        StartScreen(false),
        Fragment(false),
        Popup(false),
        Custom(true),
        ProfileCpu(false),
        ProfileMemory(false),
        Anr(false),
        FlushEvents(true);

        /**
         * When false, ScheduledTaskManager cancels the type's repeating task on onObjectAttached
         * and schedules it again on onObjectDetached.
         */
        public boolean runInBackground;
        /**
         * Critical types survive cancelTasks(false), and only cancelTasks(true) cancels them;
         * Service is the only critical type.
         */
        public boolean critical;

        TaskType(boolean runInBackground) {
            this(runInBackground, false);
        }

        TaskType(boolean runInBackground, boolean critical) {
            this.runInBackground = runInBackground;
            this.critical = critical;
        }
    }

    enum BoundedTaskType {
        Payload(20);

        BoundedTaskType(int limit) {
            this.limit = limit;
        }

        /**
         * This is the maximum number of unfinished futures per type: scheduleBounded drops
         * finished ones first and throws TaskScheduleException when the count reaches it, for
         * example on the 21st pending Payload task.
         */
        public int limit;
    }

    void scheduleImmediate(Runnable runnable, TaskType type) throws TaskScheduleException;

    void scheduleRepeating(Runnable runnable, TaskType token, long initialDelay, long delay) throws TaskScheduleException;

    void scheduleDelayed(Runnable runnable, TaskType taskType, boolean cancel, long delay, boolean await, TimeUnit timeUnit, long timeout) throws TaskScheduleException;

    void scheduleTask(Runnable runnable, TaskType taskType, boolean cancel, long delay) throws TaskScheduleException;

    void scheduleBounded(Runnable task, BoundedTaskType boundedTaskType, long delay, TimeUnit timeUnit) throws TaskScheduleException;

    void cancelTask(TaskType taskType);

    void awaitTasks(long timeout, TaskType... tasks);

}
