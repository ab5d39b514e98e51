/*
 * Periodically hands queued events to a background service and feeds the service's reply back into
 * the queue. load reads the config, picks the dispatch mode and schedules this object as a
 * repeating task. Each run is skipped while an earlier request for the same token still holds its
 * callback slot in ServiceConnector; otherwise dispatchEvents registers this object as the
 * callback, builds an intent and launches it. A reply reaches onResult and a launch failure
 * reaches onError, and both report the outcome through BaseEventQueue.updateResultForDispatch.
 * Listeners are told only when a run sends nothing.
 */
package com.soltefen.mobile.transport;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Pair;

import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.events.BaseEventQueue;
import com.soltefen.mobile.events.EventQueue;
import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.ParcelableEvent;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatchTask implements ConfigListener, Runnable, ServiceContract.ServiceCallback {

    public static final Logger logger = LoggerFactory.getLogger(EventDispatchTask.class);
    public final FeatureSet featureSet;
    public long initialDelayMs;
    public long periodMs;
    /**
     * 0 sends the queued event objects themselves under token 5 or 0; any other value sends only
     * event ids and a session id under token 1. load sets it from the uploadByIds feature.
     */
    public int dispatchMode = 0;
    /**
     * Iteration in run works on a snapshot, so adding or removing listeners during a run neither
     * affects that loop nor throws ConcurrentModificationException.
     */
    public final Collection<DispatchListener> listeners = new CopyOnWriteArrayList<>();
    public final EventQueue eventStore;
    public final ServiceContract serviceHandler;
    public final ConfigFetcher networkPolicy;
    public final TaskScheduler scheduler;
    /**
     * Start time of the previous run, set by load before scheduling and by every run in its
     * finally block; used only for the elapsed-time debug log.
     */
    public long lastRunTime;

    public EventDispatchTask(TaskScheduler scheduler, EventQueue eventStore, ServiceContract serviceHandler, ConfigFetcher networkPolicy, FeatureSet featureSet) {
        this.eventStore = eventStore;
        this.serviceHandler = serviceHandler;
        this.networkPolicy = networkPolicy;
        this.scheduler = scheduler;
        this.featureSet = featureSet;
        // First run after 4000 ms, then every 10000 ms; load replaces periodMs but keeps this
        // delay.
        this.initialDelayMs = 4000L;
        this.periodMs = 10000L;
    }

    @Override
    public void onResult(ServiceContract.ServiceResult result) {
        try {
            // The casts assume the result came from ServiceConnector.ResultHandler; another
            // ServiceResult type or a null bundle lands in the catch, is only logged, and the
            // queue is not updated.
            boolean m_result = ((ServiceConnector.BundleResult) result).bundle.getBoolean("result");
            logger.log('d', "Received response from service %b", m_result);
            int completedEvents = ((ServiceConnector.BundleResult) result).bundle.getInt("completedEvents");
            int duration = ((ServiceConnector.BundleResult) result).bundle.getInt("duration");
            int size = ((ServiceConnector.BundleResult) result).bundle.getInt("size");
            // Integer throughput with a guard for zero duration: size 5000 over duration 2 gives
            // 2500, and duration 0 gives 0.
            int rate = duration > 0 ? size / duration : 0;
            ((BaseEventQueue)eventStore).updateResultForDispatch(m_result, completedEvents, rate);
        } catch (Exception e) {
                logger.log('e', "exception %s when reading bundle %s", e.getMessage(), result.toString());
        }
    }


    /**
     * Returns how many items were handed to the service, or 0 when nothing was sent; exceptions
     * from the queue or from registerCallback propagate to run.
     */
    public final int dispatchEvents() {
        if (dispatchMode == 0) {
            BaseEventQueue queue = (BaseEventQueue) eventStore;
            List<EventData> eventsToDispatch;
            boolean locked = false;
            // Moves the next bulk of events into the queue's pending list while holding its lock
            try {
                // Marks the queue as dispatching before the lock attempt, even when the lock is
                // then not acquired.
                queue.dispatchState = 1;
                // Waits at most 5 units of the queue's lockTimeUnit; on timeout the run sends
                // nothing and finally leaves the lock alone.
                if (!(locked = queue.lock.tryLock(5L, queue.lockTimeUnit))) {
                    eventsToDispatch = null;
                } else if (queue.currentBatch.size() > 0) {
                    // A batch still in currentBatch means an earlier dispatch has no result yet;
                    // the exception passes through finally, which unlocks, and is caught in run.
                    throw new IllegalStateException(String.format("Can't provide new events as the following sequence of events is pending dispatch results. sequence: %s",
                            queue.eventsToString()));
                } else if (!queue.uploadPolicy.isUploadAllowed()) {
                    BaseEventQueue.logger.log('d',
                            "Uploading data is not allowed at this point, Wifi upload restrictions");
                    eventsToDispatch = null;
                } else {
                    // flushPending runs first, then drainBatch adds events into currentBatch
                    // under the batch policy.
                    queue.flushPending();
                    ((com.soltefen.mobile.events2.EventQueue) queue.store).drainBatch(queue.currentBatch, queue.batchLimit);
                    // This is the queue's own list, not a copy, so it stays non-empty until
                    // emptied elsewhere and makes the next call hit the pending-batch check.
                    eventsToDispatch = queue.currentBatch;
                }
            } catch (InterruptedException e) {
                BaseEventQueue.logger.log('w',
                        "failed acquiring for method nextEventsBulk, operation skipped");
                // Restores the interrupt flag that the interrupted tryLock cleared, so the thread
                // still reports the interrupt.
                Thread.currentThread().interrupt();
                eventsToDispatch = null;
            } finally {
                if (locked) {
                    queue.lock.unlock();
                }
            }

            if (eventsToDispatch == null) {
                logger.log('w', "unexpected state : events to dispatch is null ");
                return 0;
            }
            if (eventsToDispatch.isEmpty()) {
                logger.log('d', "No events in queue, aborting task.");
                return 0;
            }
            logger.log('d', "starting service");
            // Token 5 (the BatchEvent entry of requestTypes) when the store is enabled, otherwise
            // 0 (Event); run computes the same token, so the two expressions must stay in step.
            // The callback is registered before launching so that a reply or an enqueue failure
            // finds it, and an occupied slot throws RejectedExecutionException.
            int requestType = eventStore.isStoreEnabled() ? 5 : 0;
            ((ServiceConnector) serviceHandler).registerCallback(requestType, this);
            Intent i = ((ServiceConnector) serviceHandler).createRequestIntent(requestType);
            ArrayList<Parcelable> events = new ArrayList<>(eventsToDispatch.size());
            for (Object event : eventsToDispatch) {
                // Parcelable events go as they are, EventImpl is wrapped in ParcelableEvent, and
                // any other element is left out of the intent.
                Parcelable e = (event instanceof Parcelable) ? (Parcelable) event : (event instanceof EventImpl) ? new ParcelableEvent((EventImpl) event) : null;
                if (e != null) {
                    events.add(e);
                }
            }
            i.putParcelableArrayListExtra("events", events);
            ((ServiceConnector) serviceHandler).launchService(requestType, i);
            // Counts the whole batch, including elements left out by the conversion above.
            return eventsToDispatch.size();
        }

        // In this mode the queue supplies a session id and the ids of the events to send, and only
        // those travel in the intent under token 1.
        Pair<String, List<Integer>> batch = eventStore.nextEventsBulk();
        // A null pair and an empty id list both return 0, which makes run notify listeners.
        if (batch == null || batch.second.isEmpty()) {
            logger.log('w', "unexpected state : events to dispatch is null");
            return 0;
        }
        logger.log('d', "starting service");
        List<Integer> eventIds = batch.second;
        String sessionId = batch.first;
        ((ServiceConnector) serviceHandler).registerCallback(1, this);
        Intent i = ((ServiceConnector) serviceHandler).createRequestIntent(1);
        i.putIntegerArrayListExtra("event_ids", new ArrayList<>(eventIds));
        i.putExtra("session", sessionId);
        ((ServiceConnector) serviceHandler).launchService(1, i);
        return eventIds.size();
    }

    @Override
    public void load(ConfigNode config) {
        // When monitoring is off, nothing is scheduled, and dispatchMode and periodMs keep their
        // previous values.
        Boolean monitorSession = config.getValue("monitorSession", Boolean.FALSE);
        if (!monitorSession) {
            logger.log('i', "Reporting thread won't start as session is excluded from monitoring");
            return;
        }
        dispatchMode = featureSet.isEnabled(FeatureToggle.uploadByIds) ? 1 : 0;
        // Seconds to milliseconds: the default 10 gives 10000, and a value of 30 gives 30000.
        periodMs = 1000 * config.getValue("reportEventIntervalSec", 10);
        logger.log('d', "scheduling Event Dispatch Task [ delay %d; period %d ]", initialDelayMs, periodMs);
        try {
            // Set before scheduling, so the first run logs the time since load.
            lastRunTime = System.currentTimeMillis();
            scheduler.scheduleRepeating(this, TaskScheduler.TaskType.Service,
                    initialDelayMs, periodMs);
        } catch (TaskScheduleException e) {
            // Scheduling failures are logged, not rethrown; the log names the task type, or the
            // category when the type is null.
            logger.logException('w', "Failed starting task for task token %s", e, null == e.taskType ? e.category : e.taskType);
        }
    }

    @Override
    public void run() {
        long runTime = System.currentTimeMillis();
        logger.log('d', "Starting task, time since last time %d", runTime - lastRunTime);
        try {
            // Skips the run while the callback slot for the token dispatchEvents would use is
            // still occupied, or while the config fetcher reports work in progress.
            if (((ServiceConnector) serviceHandler).pendingCallbacks.get(dispatchMode == 0 ? (eventStore.isStoreEnabled() ? 5 : 0) : 1) != null || networkPolicy.inProgress.get()) {
                logger.log('d', "task suspended as service processing another 1");
                return;
            }
            if (dispatchEvents() > 0) {
                logger.log('d', "starting service");
            } else {
                // A return of 0 covers both an empty queue and a dispatch that did not start;
                // listeners are told in either case.
                if (!listeners.isEmpty()) {
                    for (DispatchListener listener : listeners) {
                        listener.onDispatchComplete();
                    }
                }
            }
        }catch (Exception e) {
            // Exceptions from dispatchEvents, such as the pending-batch and occupied-slot
            // exceptions, end only this run and are logged.
            logger.log('e', "Dispatch Task failed with exception %s", e.getMessage());
        }finally {
             // Runs on every path, including the suspended early return.
             lastRunTime = runTime;
        }
    }

    @Override
    public void onError(Throwable t) {
        // Reached from ServiceConnector.launchService after the enqueue failed and the slot was
        // freed; the queue is told the dispatch failed with no completed events.
        logger.log('e', "Could not start event dispatch task due to error %s", t.getMessage());
        ((BaseEventQueue)eventStore).updateResultForDispatch(false, 0, 0);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    public interface DispatchListener {
        void onDispatchComplete();
    }
}
