package com.soltefen.mobile.concurrent;

import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.events3.ObjectStateListener;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *         SDK will maintain it's running tasks (services) using the executor.
 *         It is possible to schedule tasks.
 *         It is also possible to schedule repeating tasks (services)
 *         For example - suspend all services, or resume all the services, or to cancel all the running tasks
 */
public class ScheduledTaskManager implements TaskScheduler, LifecycleListener, ObjectStateListener, Closeable {

    // Pool of three threads executing all the different tasks
    public final ScheduledExecutorService executor;

    /**
     * At most one single and one repeating task exist per TaskType; bounded types keep a list of
     * futures up to their limit.
     */
    public final Map<BoundedTaskType, List<ScheduledFuture<?>>> boundedTasks;
    public final Map<TaskType, ScheduledFuture<?>> singleTasks;
    public final Map<TaskType, RepeatingTask> repeatingTasks;

    public static final Logger LOG = LoggerFactory.getLogger(ScheduledTaskManager.class);

    public ScheduledTaskManager() {
        // A ScheduledThreadPoolExecutor never grows past its core size, so the pool stays at three
        // threads.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3, new GlassboxThreadFactory());
        executor.setMaximumPoolSize(3);
        this.executor = executor;
        singleTasks = new EnumMap<TaskType, ScheduledFuture<?>>(TaskType.class);
        boundedTasks = new EnumMap<BoundedTaskType, List<ScheduledFuture<?>>>(BoundedTaskType.class);
        repeatingTasks = new EnumMap<TaskType, RepeatingTask>(TaskType.class);
    }

    /**
     *
     * @param sdkOnly Should tasks which essential for the sdk (services) to operate should be cancelled
     */
    public void cancelTasks(boolean sdkOnly) {
        // sdkOnly true cancels every type; false skips critical types, so Service keeps running.
        for (TaskType type : TaskType.values()) {
            if(type.critical && !sdkOnly) {
                LOG.log('d',"ignoring task %s as it's critical to the sdk operation", type);
                // cancel critical task only if sdk is finished to work.
                continue;
            }
            cancelTask(type);
        }

        synchronized (this) {
            for (BoundedTaskType type : BoundedTaskType.values()) {
                List<ScheduledFuture<?>> futures = boundedTasks.get(type);
                if (futures != null) {
                    LOG.log('d', "Removing bounded tasks %s", type);
                    for (ScheduledFuture<?> future : futures) {
                        // cancel(false) lets a running task finish; dropping the list lets
                        // scheduleBounded start from an empty one.
                        future.cancel(false);
                    }
                    boundedTasks.remove(type);
                }
            }
        }
    }

    @Override
    public void onObjectAttached(Object topObject) {
        LOG.log('i', "On application enter foreground, suspending needed tasks");
        // The entry stays in repeatingTasks after cancel so onObjectDetached can find and
        // reschedule it.
        for (TaskType taskType : repeatingTasks.keySet()) {
            if (!taskType.runInBackground) {
                LOG.log('d', "Suspending task %s", taskType);
                RepeatingTask repeatingTask = repeatingTasks.get(taskType);
                if (repeatingTask != null) {
                    // cancel only. should not remove task in order to
                    // resume it later
                    repeatingTask.future.cancel(false);
                }
            }
        }
    }

    public final void resumeTask(TaskType type) throws TaskScheduleException {
        // Removing first means scheduleRepeating sees no existing entry. The task restarts with
        // its original initial delay, and if scheduling fails the entry is gone. A missing entry
        // throws NullPointerException.
        final RepeatingTask task = repeatingTasks.remove(type);
        if (task == null) {
            LOG.log('e', "No wrapper object with token %s", type);
            throw new NullPointerException("No wrapper object for key " + type);
        }
        task.future.cancel(false);
        scheduleRepeating(task.runnable, type, task.initialDelay, task.period);
    }

    @Override
    public void cancelTask(TaskType type) {
        // Clears both the single and the repeating slot of the type; a type with neither is a
        // no-op.
        ScheduledFuture<?> future = singleTasks.get(type);
        if (future != null) {
            if (!future.isDone()) {
                LOG.log('d', "Removing running task %s", type);
                future.cancel(false);
            }
            singleTasks.remove(type);
        }
        RepeatingTask repeatingTask = repeatingTasks.get(type);

        if (repeatingTask != null) {
            LOG.log('d', "Removing repeatable task %s", type);
            // do not interrupt the task if it is currently running
            repeatingTask.future.cancel(false);
            repeatingTasks.remove(type);
        }
    }

    @Override
    public void scheduleRepeating(Runnable task, TaskType type, long initialDelay, long delay) throws TaskScheduleException {
        // A live repeating task of the same type causes TaskScheduleException; a finished or
        // cancelled one is replaced.
        RepeatingTask repatingTask = repeatingTasks.get(type);
        if (repatingTask != null) {
            if (!repatingTask.future.isDone()) {
                throw new TaskScheduleException(type);
            } else {
                repeatingTasks.remove(type);
            }
        }
        // Delays are milliseconds, measured from the end of one run to the start of the next; an
        // exception thrown by the task stops further runs.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
        repeatingTasks.put(type, new RepeatingTask(task, future, initialDelay, delay));
    }

    @Override
    public void scheduleDelayed(Runnable task, TaskType type, boolean cancel, long delay, boolean await, TimeUnit timeUnit, long timeout) throws TaskScheduleException {

        ScheduledFuture<?> future;
        // The slot is checked and taken under the lock scheduleImmediate holds, so a task handed to
        // either from another thread cannot take the slot in between and run beside this one.
        synchronized (this) {
            // After cancelTask the slot is empty, so the isDone check below cannot throw.
            if (cancel) {
                cancelTask(type);
            }

            future = singleTasks.get(type);
            if (future != null) {
                if (!future.isDone()) {
                    throw new TaskScheduleException(type);
                } else {
                    singleTasks.remove(type);
                }
            }
            future = executor.schedule(task, delay, timeUnit);
            singleTasks.put(type, future);
        }
        // Waiting happens on the caller's thread and afterwards removes the type from singleTasks
        // if it still holds this task, whatever the outcome.
        if (await) {
            waitForTask(type, future, timeout);
        }
    }

    @Override
    public void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay) throws TaskScheduleException {
        scheduleDelayed(task, type, cancel, delay, false, TimeUnit.MILLISECONDS, -1);
    }

    @Override
    public void awaitTasks(long timeout, TaskType... tasks) {
        try {
            for (TaskType token : tasks) {
                Future<?> future = singleTasks.get(token);
                if (future != null) {
                    // Timeout is in seconds and -1 waits without limit. The first failure is
                    // logged and the remaining tasks are not awaited.
                    if (timeout != -1) {
                        future.get(timeout, TimeUnit.SECONDS);
                    } else {
                        future.get();
                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.logException('e', "Exception when waiting for task to complete", e);
        }
    }

    @Override
    public void onConfigUpdate(ServiceLocator content) {

    }

    @Override
    public synchronized void scheduleImmediate(Runnable runnable, final TaskType type) {
        // The wrapper takes the type's slot and runs on a pool thread, first waiting without limit
        // for the task that held the slot, so tasks handed here run one after another in order.
        final Future<?> previous = singleTasks.get(type);
        singleTasks.put(type, executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // if already there is a task in progress just go to wait for it to complete
                    if (previous != null) previous.get();
                } catch (Exception e) {
                    LOG.logException('s', "Wait for task %s to complete failed due to exception", e, type.name());
                }
                runnable.run();
            }
        }, 0, TimeUnit.MILLISECONDS));
    }

    /**
     * Finished futures are pruned before counting, so only pending or running tasks count: with 20
     * pending Payload tasks the 21st is rejected.
     */
    @Override
    public synchronized void scheduleBounded(Runnable task, BoundedTaskType boundedTaskType, long delay, TimeUnit timeUnit) throws TaskScheduleException {
        List<ScheduledFuture<?>> tasks = boundedTasks.get(boundedTaskType);
        if (tasks == null) {
            tasks = new ArrayList<>(boundedTaskType.limit);
        }
        Iterator<ScheduledFuture<?>> iter = tasks.iterator();
        while(iter.hasNext()) {
            if (iter.next().isDone()) {
                iter.remove();
            }
        }
        if (tasks.size() == boundedTaskType.limit) {
            throw new TaskScheduleException(boundedTaskType);
        }

        tasks.add(executor.schedule(task, delay, timeUnit));
        // Needed when the list was created above; for an existing list it is the same object.
        boundedTasks.put(boundedTaskType, tasks);
    }

    /**
     * Timeout is in seconds. Failures are logged, not rethrown, and the type's entry is removed
     * from singleTasks when it still holds the awaited future.
     */
    public final void waitForTask(TaskType taskType, Future<?> previous, long timeout) {
        try {
            // a timeout of -1 waits without limit
            if (timeout != -1) {
                previous.get(timeout, TimeUnit.SECONDS);
            } else {
                previous.get();
            }
        } catch (TimeoutException | InterruptedException | ExecutionException ex) {
            LOG.logException('s', "Wait for task %s to complete failed due to exception", ex, taskType.name());
        } finally {
            synchronized (this) {
                if (singleTasks.get(taskType) == previous) {
                    singleTasks.remove(taskType);
                }
            }
        }
    }

    @Override
    public void onObjectDetached(Object resumedObject) {
        // Reschedules each paused non-background repeating task; when rescheduling fails the task
        // is logged and not put back.
        for (TaskType taskType : TaskType.values()) {
            if (!taskType.runInBackground) {
                if (repeatingTasks.containsKey(taskType)) {
                        LOG.log('d', "resuming task %s", taskType);
                        try {
                            resumeTask(taskType);
                        } catch (TaskScheduleException e) {
                            LOG.log('e', "Could not resume task %s after application entered foreground", taskType);
                        }
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Cancels every task, including critical ones.
        LOG.log('i', "On worked completed. stopping all tasks");
        cancelTasks(true);
    }

    @Override
    public void close() {
        // Under the executor's default policy, one-shot delayed tasks already scheduled still run
        // while periodic ones stop; the task maps are not cleared.
        executor.shutdown();
    }


    @Override
    public void onStop() {
        // Critical tasks keep running.
        LOG.log('i', "On agent stopped. stopping all tasks which are not sdk critical");
        cancelTasks(false);
    }

    // Repeating task together with the data needed to schedule it again after a suspension
    public static class RepeatingTask {
        public final Runnable runnable;
        public final ScheduledFuture<?> future;
        public final long period;
        public final long initialDelay;

        public RepeatingTask(Runnable runnable, ScheduledFuture<?> future, long initialDelay, long period) {
            this.runnable = runnable;
            this.initialDelay = initialDelay;
            this.period = period;
            this.future = future;
        }
    }

    public static class GlassboxThreadFactory implements ThreadFactory {
        public final ThreadGroup group;
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final String namePrefix;

        public GlassboxThreadFactory() {

            SecurityManager threadGroup = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, else the creating
            // thread's group.
            group = threadGroup != null ? threadGroup.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // The counter is new for every factory, so each prefix reads "pool-1".
            AtomicInteger glassboxCounter = new AtomicInteger(1);
            namePrefix = "Glassbox Thread : pool-" + glassboxCounter.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable command) {
            // The second thread gets "...pool-1-thread-2 Runnable ID : -" followed by
            // command.toString() and "-".
            final String name = String.format(Locale.US, "%s%d Runnable ID : -%s-", namePrefix, threadCounter.getAndIncrement(), command != null ? command.toString() : "NULL");
            // stack size 0 lets the VM choose the default
            Thread thread = new Thread(group, command, name, 0);
            // do not run the thread as daemon
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            // Force priority
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            LOG.log('i', "Constructing thread %s", name);
            return thread;
        }
    }
}
