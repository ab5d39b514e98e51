/*
 * Buffers events in memory by session, hands them out in size-limited batches for upload, and
 * backs them up to storage when memory limits are reached. Incoming infos first wait in the
 * synchronizer's hybrid or native queues. flushPending or an overflow reset turns them into events
 * through submitInfos, which places them in the store's per-session queues. nextEventsBulk drains
 * a batch into currentBatch, and updateResultForDispatch must follow before the next call, because
 * a non-empty currentBatch makes nextEventsBulk throw. Critical sections take one ReentrantLock
 * with a five-unit tryLock, so a busy lock skips the work instead of waiting indefinitely.
 * Subclasses supply event building, storage, loading and bulk encoding.
 */
package com.soltefen.mobile.events;

import android.util.Pair;

import com.soltefen.mobile.events2.BatchPolicy;
import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.events2.EventIterable;
import com.soltefen.mobile.events2.EventSynchronizer;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.SizePolicy;
import com.soltefen.mobile.events3.TerminationAware;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.monitor.NetStats;
import com.soltefen.mobile.transport.ServiceManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.UploadPolicy;
import com.soltefen.mobile.secure.EventSink;
import com.soltefen.mobile.transport.ServiceContract.AgentMetadata;
import com.soltefen.mobile.concurrent.MainThreadCheck;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.concurrent.UiThreadExecutor.ThreadCheck;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.viewstack.ViewTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseEventQueue<Event extends EventData> implements EventQueue, EventSink<Event> {

    public static final Logger logger = LoggerFactory.getLogger(BaseEventQueue.class);
    private static final int DEFAULT_MAX_QUEUE_SIZE = 1536000;
    private static final int DEFAULT_MAX_STORE_SIZE = 204800;
    public static final int DEFAULT_BULK_LIMIT = 424288;
    public final EventIterable<Event> store;
    public final UploadPolicy uploadPolicy;
    public final EventSynchronizer queueHolder;
    public final ViewTypes appState;
    public final TaskScheduler helper;
    public final DeviceStateMonitor monitor;
    public final TerminationAware lightModeSwitcher;
    /**
     * Scratch list that the synchronizer fills with waiting infos; flushPending and the overflow
     * path in addEvent clear it after submitInfos.
     */
    public final List<EventInfo> pendingEvents = new ArrayList<>();
    /**
     * Guards currentBatch, pendingEvents and the store during dispatch and overflow handling; each
     * caller waits at most 5 lockTimeUnit units and skips its locked work on timeout.
     */
    public Lock lock = new ReentrantLock();
    public ThreadCheck threadChecker;
    public AgentMetadata settings;
    /**
     * Events handed out by the last nextEventsBulk, kept until updateResultForDispatch reports on
     * them; volatile so a reader on another thread sees the latest list reference.
     */
    public volatile List<Event> currentBatch;
    /**
     * Makes the light-mode performance check run once, after the first successful dispatch that
     * reports more than zero bytes sent.
     */
    public boolean firstRun = true;

    public Boolean diskBackup = Boolean.TRUE;
    /**
     * Set to 2 by nextEventsBulk; updateResultForDispatch runs its failure handling only when the
     * value is 1.
     */
    public int dispatchState = 0;

    /**
     * Byte ceiling for queueSize(); load replaces it with maxDataSizeKBInEventsQueue times 1000.
     */
    public int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    public int maxStoreActionSize = DEFAULT_MAX_STORE_SIZE;
    public BatchPolicy<Event> batchLimit = SizePolicy.createWithSdkDefault(DEFAULT_BULK_LIMIT);
    public BatchPolicy<Event> storeLimiter = SizePolicy.createWithSdkDefault(DEFAULT_MAX_STORE_SIZE);

    /**
     * Unit for the 5-unit tryLock waits; with SECONDS each wait lasts at most five seconds.
     */
    public TimeUnit lockTimeUnit = TimeUnit.SECONDS;

    public BaseEventQueue(ViewTypes appState, EventIterable<Event> store, UploadPolicy uploadPolicy, EventSynchronizer holder,
                          ServiceManager serviceManager, TaskScheduler helper, AgentMetadata cachedSettings,
                          DeviceStateMonitor monitor, TerminationAware lightModeSwitcher) {

        this.store = store;
        this.uploadPolicy = uploadPolicy;
        this.queueHolder = holder;

        this.appState = appState;
        threadChecker = new MainThreadCheck();
        this.helper = helper;
        settings = cachedSettings;
        currentBatch = new ArrayList<>();
        this.monitor = monitor;
        this.lightModeSwitcher = lightModeSwitcher;
    }

    /**
     * Handles the outcome of the last dispatch; the current batch is always cleared afterwards.
     *
     * @param isSuccessful - whether queue has synced
     */
    public void updateResultForDispatch(boolean isSuccessful, int count, int bytesSent) {

        // Tracks whether the lock is held so finally unlocks only what was taken; count is the
        // number of leading batch events that were handled, and bytesSent is the upload size.
        boolean acquiredResource = false;
        try {
            acquiredResource = lock.tryLock(5, lockTimeUnit);
            if (acquiredResource) {
                if (currentBatch.size() != 0) {
                    int currentSize = currentBatch.size();

                    if (isSuccessful) {
                        // Only successful dispatches feed the network sample.
                        monitor.accumulateNetworkSample(bytesSent);
                        if (firstRun && bytesSent > 0) {
                            firstRun = false;
                            // When the monitor reports poor performance after that first send,
                            // light mode is switched on.
                            if (!monitor.isPerformanceGood()) {
                                logger.log('d', "switch into light mode");
                                lightModeSwitcher.enableLightMode();
                            }
                        }

                        // Refills from storage only when there is room for a full store action:
                        // with load defaults, 1,500,000 - 204,800 = 1,295,200, so a queueSize of
                        // 1,300,000 skips the refill; 15 is passed as the count.
                        if (queueSize() < maxQueueSize - maxStoreActionSize) {
                            // refill from disk to memory
                            Collection<Event> events = loadEvents(getTableName(), 15);
                            if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(events)) {
                                offerAll(events);
                            }
                        }
                    }
                    // Failure handling needs dispatchState 1; on success or in any other state,
                    // the unhandled events are not requeued.
                    if (!isSuccessful && 1 == dispatchState) {
                        logger.log('w', "only %d events out of %d where handled successfully, marking events as failures", count, currentSize);
                        // Events from index count onward were not handled: a batch of 10 with
                        // count 7 requeues the last 3 events.
                        List<Event> failedEvents = currentBatch.subList(count, currentSize);
                        if (failedEvents == null || !((com.soltefen.mobile.events2.EventQueue<Event>) store).requeueEvents(failedEvents)) {
                            logger.log('w', "Failed setting event as failures");
                        }

                        // While the app is in the background and disk backup is on, the whole
                        // store is drained under batchLimit and written to storage, after
                        // transformEvents when isStoreEnabled is true.
                        if (diskBackup && ViewTypes.ViewType.Background == ViewStackTracker.class.cast(appState).currentType()) {
                            logger.log('d', "Application is on background, this is a good time to save events to database");
                            List<Event> events = ((com.soltefen.mobile.events2.EventQueue<Event>) store).drainAllBatches(batchLimit);
                            storeEvents(isStoreEnabled() ? transformEvents(events) : events);
                        }
                    }
                }
                else {
                    logger.log('w', "updateResultForDispatch for this time isn't expected as currentCache is null");
                }
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            // Runs whether or not the lock was acquired, so a timeout or an interrupt still
            // empties currentBatch and lets nextEventsBulk proceed; commitBatch follows each
            // successful result, also without the lock.
            currentBatch.clear();
            if (isSuccessful) {
                commitBatch();
            }
            if (acquiredResource) {
                lock.unlock();
            }
        }
    }

    /**
     * Drains the next batch of events to dispatch to the server.
     *
     * @return the built bulk, or null when no batch could be taken
     */
    @Override
    public Pair<String, List<Integer>> nextEventsBulk() throws IllegalStateException {
        // Stays null when the lock times out, the thread is interrupted, or uploading is not
        // allowed.
        Pair<String, List<Integer>> result = null;
        boolean acquiredResource = false;
        // Set before the lock attempt, so the state changes even when no batch is taken.
        dispatchState = 2;
        try {
            acquiredResource = lock.tryLock(5, lockTimeUnit);
            if (acquiredResource) {
                // A non-empty currentBatch means the previous bulk has not been reported yet; the
                // exception still passes through finally, which releases the lock.
                if (currentBatch.size() > 0) {
                    throw new IllegalStateException(String.format("Can't provide new events as %s still pending dispatch results", currentBatch));
                }
                if (uploadPolicy.isUploadAllowed()) {
                    // Moves events waiting in the synchronizer into the store first, so they can
                    // join this batch.
                    flushPending();
                    // pass current batch for events to drain.
                    ((com.soltefen.mobile.events2.EventQueue<Event>) store).drainBatch(currentBatch, batchLimit);
                    // buildBulk sees the same list that stays in currentBatch until the dispatch
                    // result arrives.
                    result = buildBulk(currentBatch);
                } else {
                    logger.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                }
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
        } finally {
            if (acquiredResource) {
                lock.unlock();
            }
        }

        return result;
    }


    /**
     * Takes no lock itself; nextEventsBulk calls it while holding the lock. The finally clears
     * pendingEvents even if draining or submission throws.
     */
    public void flushPending() {
        try {
            EventSynchronizer.class.cast(queueHolder).drainEvents(pendingEvents);
            submitInfos(pendingEvents);
        }
        finally {
            pendingEvents.clear();
        }
    }

    /**
     * Records snapshot timing into the monitor's stats, strips view references, routes the info to
     * a waiting queue, and trims memory once queueSize passes maxQueueSize.
     */
    public void addEvent(EventInfo eventInfo) {

        // record the snapshot duration and refresh the reported performance metrics
        long duration = eventInfo.cpuTime;
        DeviceStateMonitor.logger.log('d', "onSnapshot, duration=%d", duration);
        NetStats stats = monitor.aggregator;
        // A duration of zero or less leaves both the sum and the counter unchanged; the sum is
        // narrowed to int.
        if (duration > 0L) {
            stats.screenshotDurationSum = (int) (stats.screenshotDurationSum + duration);
            stats.screenshotCounter++;
        }
        JsonUtils.safePutObject(monitor.reporter.json, "avgCPU", monitor.aggregator.averageScreenshotDuration());
        float memoryRatio = monitor.aggregator.bitsRatio / monitor.aggregator.screenshotCounter;
        JsonUtils.safePutObject(monitor.reporter.json, "memRatio", memoryRatio);
        // Dropped before queueing, so a queued event holds no View references.
        eventInfo.view = null;
        eventInfo.rootView = null;


        EventSynchronizer synchronizer = EventSynchronizer.class.cast(queueHolder);
        // Reads as !enabled || (synced type && action outside backgroundAndTiltTypes): with
        // activation disabled, every info marks its session; with it enabled, only synced types
        // with other actions do.
        if (!synchronizer.sessionActivationEnabled || EventSynchronizer.syncedEventTypes.contains(eventInfo.eventType)
                && !EventSynchronizer.backgroundAndTiltTypes.contains(eventInfo.action)) {
            synchronizer.sessionsWithUserEvents.add(eventInfo.sessionId);
            synchronizer.resetCycleState();
        }
        (1 == (eventInfo.flags & 1) ? synchronizer.hybridEvents : synchronizer.nativeEvents).offer(eventInfo);
        // queueSize counts the store plus both waiting queues, so this info already counts toward
        // the limit.
        if (queueSize() > maxQueueSize) {
            boolean acquiredResource = false;

            try {
                acquiredResource = lock.tryLock(5, lockTimeUnit);
                // If the lock stays busy for 5 units, all overflow handling, including the backup
                // below, is skipped for this call.
                if (!acquiredResource) {
                    return;
                }
                // hardReset is given pendingEvents, and its contents are then submitted to the
                // store so the size check below sees them.
                EventSynchronizer.class.cast(queueHolder).hardReset(pendingEvents);
                submitInfos(pendingEvents);
                pendingEvents.clear();
            } catch (InterruptedException e) {
                logger.log('w', "failed acquiring for method addEvent - queue exceed max size, operation skipped");
            } finally {
                if (acquiredResource) {
                    lock.unlock();
                }
            }

            // If the store is under the limit after that move, nothing is backed up.
            if (((com.soltefen.mobile.events2.EventQueue<Event>) store).totalByteSize() < maxQueueSize) {
                logger.log('i', "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point", ((com.soltefen.mobile.events2.EventQueue<Event>) store).size());
                return;
            }
            BatchPolicy<Event> batchPolicy = storeLimiter;
            // Trimming is skipped on the main thread, so an over-limit queue is trimmed only by a
            // call from another thread.
            if (((MainThreadCheck) threadChecker).isMainThread()) {
                logger.log('w', "Decreasing queue size is delayed as the current operation runs on UI thread");
            } else {
                Collection<Event> remainingEvents;
                acquiredResource = false;
                try {
                    acquiredResource = lock.tryLock(5, lockTimeUnit);
                    if (acquiredResource) {
                        logger.log('w', "Current event queue size is higher then the max %d size allowed, removing several events", maxQueueSize);
                        // With diskBackup off, the drained batches are discarded instead of
                        // stored.
                        if (!diskBackup) {
                            logger.log('w', "Events are not allowed to be stored in db, events will be deleted");
                            ((com.soltefen.mobile.events2.EventQueue<Event>) store).drainAllBatches(batchPolicy);
                        } else {
                            // storeLimiter, built from maxStoreActionSize, is the policy for this
                            // drain, not batchLimit, which is used for uploads.
                            List<Event> batch = ((com.soltefen.mobile.events2.EventQueue<Event>) store).drainAllBatches(batchPolicy);
                            remainingEvents = batch;
                            logger.log('d', "Saving %d events to database as an attempt to decrease queue size", batch.size());
                            if (isStoreEnabled()) {
                                remainingEvents = transformEvents(batch);
                            }
                            storeEvents(remainingEvents);
                        }
                    }
                } catch (InterruptedException e) {
                    logger.log('w', "failed acquiring for method checkQueueNotExceedMaxSize, operation skipped");
                } finally {
                    if (acquiredResource) {
                        lock.unlock();
                    }
                }
            }
        }

    }

    /**
     * Builds each info into an event and offers it to the store queue for its session name; a
     * build or offer failure is logged, and the loop goes on to the next info.
     */
    public final void submitInfos(Collection<EventInfo> eventInfos) {
        for (EventInfo eventInfo : eventInfos) {
            boolean removeResult;
            try {
                Event event = buildEvent(eventInfo);
                // removeResult holds the offer result; false means the queue refused the event.
                removeResult = ((com.soltefen.mobile.events2.EventQueue<Event>) store).getOrCreateQueue(event.getSessionName()).offer(event);
            } catch (Exception ex) {
                logger.logException('e', "Exception when build and submitting event from info %s into queue.", ex, eventInfo);
                removeResult = false;
            }
            if (!removeResult) {
                logger.log('w', "Failed inserting event to queue, it might be due to capacity restrictions");
            }
        }
    }

    /**
     * Returns false for null input and true for an empty iterable; otherwise it returns true only
     * if every offer succeeded.
     */
    public boolean offerAll(Iterable<Event> events) {
        boolean result = false;
        if (events != null) {
            result = true;
            // once an offer fails, the remaining events are not offered
            for (Event event : events) {
                result = result && ((com.soltefen.mobile.events2.EventQueue<Event>) store).getOrCreateQueue(event.getSessionName()).offer(event);
            }
        }
        return result;
    }

    /**
     * True while the combined byte total of the store and the waiting queues is below
     * maxQueueSize.
     */
    @Override
    public boolean continueCrawling() {
        return queueSize() < maxQueueSize;
    }

    /**
     * Adds the store's byte size to the summed sizes of the hybrid and native waiting queues;
     * addEvent, continueCrawling and the refill check compare the result against maxQueueSize.
     */
    public final int queueSize() {
        int result = ((com.soltefen.mobile.events2.EventQueue<Event>) store).totalByteSize();
        EventSynchronizer sync = EventSynchronizer.class.cast(queueHolder);
        int size = sync.sumEventSizes(sync.hybridEvents);
        result += sync.sumEventSizes(sync.nativeEvents) + size;

        return result;
    }

    /**
     * Persists events; used for the background backup after a failed dispatch and for overflow
     * trimming.
     */
    public abstract int storeEvents(Collection<Event> events);

    /**
     * Turns a waiting info into a store event; submitInfos catches its exceptions per info.
     */
    public abstract Event buildEvent(EventInfo eventInfo);

    /**
     * Reads stored events from the getTableName table to refill memory after a successful
     * dispatch.
     */
    public abstract Collection<Event> loadEvents(String tableName, int count);

    /**
     * Applied to drained events before storeEvents when isStoreEnabled is true.
     */
    public abstract Collection<Event> transformEvents(List<Event> events);

    public abstract void onEventsHandled(List<Event> events, EventInfo drainResult, boolean failed);

    /**
     * Encodes currentBatch into the value that nextEventsBulk returns.
     */
    public abstract Pair<String, List<Integer>> buildBulk(List<Event> events);

    public abstract String getTableName();

    /**
     * Called after each successful dispatch, once currentBatch has been cleared.
     */
    public abstract void commitBatch();

    /**
     * Sizes use different multipliers: maxDataSizeKBInEventsQueue 1500 gives 1,500,000 and
     * maxStoreActionSizeKB 200 gives 204,800. storeLimiter is rebuilt after maxStoreActionSize, so
     * it follows the new value; batchLimit keeps DEFAULT_BULK_LIMIT unless its key is present.
     */
    @Override
    public void load(ConfigNode config) {

        diskBackup = config.getValue("diskBackup", Boolean.TRUE);
        maxQueueSize = config.getValue("maxDataSizeKBInEventsQueue", 1500) * 1000;
        maxStoreActionSize = config.getValue("maxStoreActionSizeKB", 200) * 1024;
        batchLimit = SizePolicy.createWithSdkDefault(config.contains("eventsBatchSizeLimitBytes") ? config.getValue("eventsBatchSizeLimitBytes", DEFAULT_BULK_LIMIT) : DEFAULT_BULK_LIMIT);
        storeLimiter = SizePolicy.createWithSdkDefault(maxStoreActionSize);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    /**
     * Lists the kinds of the currentBatch events separated by spaces, with a trailing space:
     * events of kinds A and B give "A B ".
     */
    public final String eventsToString() {
        StringBuilder builder = new StringBuilder();
        for (Event event : currentBatch) {
            builder.append(event.getKind()).append(" ");
        }

        return builder.toString();
    }
}
