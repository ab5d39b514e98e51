/*
 * Checked exception for a failed scheduling attempt, built from either a bounded category or a
 * task type; each constructor fills only its own field and leaves the other null.
 */
package com.soltefen.mobile.errors;

import com.soltefen.mobile.concurrent.TaskScheduler;

/**
 * Represents an exception  which occurs during scheduling of a task.
 */
public class TaskScheduleException extends Exception {

    public TaskScheduler.BoundedTaskType category;
    public TaskScheduler.TaskType taskType;

    /**
     * No message is set here, so getMessage() returns null for this form.
     */
    public TaskScheduleException(TaskScheduler.BoundedTaskType category) {
        this.category = category;
    }

    public TaskScheduleException(TaskScheduler.TaskType taskType) {
        super("Task of type " + taskType.name() + " is already scheduled.");
        this.taskType = taskType;
    }
}
