/*
 * Keeps events in one blocking deque per session key, plus a separate default deque, and hands
 * them out in batches bounded by a byte-size policy. drainBatch picks one queue, and
 * drainWithinLimit moves all of that queue into the caller's list and trims the list to what the
 * policy allows. requeueEvents then pushes the trimmed tail back to the front of each event's
 * session queue, so order is kept for the next drain. size, totalByteSize, iterator and
 * drainAllBatches walk only the keyed map, whose queues are created lazily by getOrCreateQueue and
 * never removed in this class.
 */
package com.soltefen.mobile.events2;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class EventQueue<Element extends EventData> implements EventIterable<Element> {

    public static final Logger LOG = LoggerFactory.getLogger(EventQueue.class);

    public final BlockingDeque<Element> defaultQueue = new LinkedBlockingDeque<>();

    public final Map<String, BlockingDeque<Element>> queuesByKey = new ConcurrentHashMap<>(16, 0.75f, 4);

    /**
     * Only one queue is drained per call: the first non-empty keyed queue in the map's iteration
     * order, which ConcurrentHashMap does not fix, or the default deque when no keyed queue has
     * elements.
     */
    public void drainBatch(final List<Element> batch, final BatchPolicy<Element> sizePolicy) {
        boolean empty = size() == 0;
        if (empty) {
            return;
        }

        BlockingDeque<Element> anyNonEmptyQueue = null;
        for (BlockingDeque<Element> queue : queuesByKey.values()) {
            if (!queue.isEmpty()) {
                anyNonEmptyQueue = queue;
                break;
            }
        }

        BlockingDeque<Element> source;
        if (anyNonEmptyQueue != null) {
            source = anyNonEmptyQueue;
        } else {
            source = defaultQueue;
        }

        drainWithinLimit(source, batch, sizePolicy);
    }

    /**
     * Moves everything in source into batch, which may already hold events, then asks the policy
     * how many leading events fit. Example with a 1000-byte limit and three 400-byte events: the
     * count is 2 (400, then 800 below 1000, then 1200 stops), so the third event is requeued. A
     * null batch or policy returns before source is touched. The policy must be a SizePolicy,
     * because it is cast.
     */
    public final void drainWithinLimit(final BlockingQueue<Element> source, final List<Element> batch, final BatchPolicy<Element> sizePolicy) {
        if (batch == null || sizePolicy == null) {
            return;
        }
        source.drainTo(batch);
        if (batch.isEmpty()) {
            return;
        }
        int countOfAllowedEventsToDrain = ((SizePolicy) sizePolicy).countEventsUntilLimit(batch);

        if (countOfAllowedEventsToDrain == 0) {
            //first event breaks size policy drop record from batch
            final Element event = batch.remove(0);
            LOG.log('w', "Dropping event %s as the event alone breaks size policy", event);
            requeueEvents(batch);
        } else if (countOfAllowedEventsToDrain < batch.size()) {
            int totalEvents = batch.size();
            // Trimmed events go back to the queue of their own session, found through
            // getSessionName, which need not be source.
            List<Element> toRequeue = new ArrayList<>();
            for (int i = countOfAllowedEventsToDrain; i < totalEvents; i++) {
                toRequeue.add(batch.get(i));
            }
            LOG.log('w', "sending only %d events out of %s in current batch as total events size breaks size policy", countOfAllowedEventsToDrain, batch.size());
            batch.removeAll(toRequeue);
            requeueEvents(toRequeue);
        }
    }

    /**
     * Walks the list backwards and offers each event to the front of its session queue, so after
     * the loop the events sit at the head in their original order. Returns false as soon as any
     * offer fails.
     */
    public final boolean requeueEvents(final List<Element> toRequeue) {
        boolean requeueSuccess = true;
        for (ListIterator<Element> it = toRequeue.listIterator(toRequeue.size()); it.hasPrevious(); ) {
            final Element element = it.previous();
            // once an event could not be requeued, the remaining ones are not offered
            requeueSuccess = requeueSuccess && getOrCreateQueue(element.getSessionName()).offerFirst(element);
        }
        return requeueSuccess;
    }

    @Override
    public Iterator<Element> iterator() {
        // Only the keyed queues are chained, so the default deque is not part of the iteration.
        // Each LinkedBlockingDeque iterator is weakly consistent, so events added meanwhile may or
        // may not be seen.
        List<Iterator<Element>> iterators = new ArrayList<>();
        for (BlockingDeque<Element> queue : queuesByKey.values()) {
            iterators.add(queue.iterator());
        }
        return new ConcatIterator<>(iterators);
    }

    /**
     * All queues feed the same result list, so each drainWithinLimit call measures the accumulated
     * list and the size limit spans all queues together; overflow returns to the session queues of
     * the events concerned.
     */
    public List<Element> drainAllBatches(final BatchPolicy<Element> sizePolicy) {
        List<Element> result = new ArrayList<>(size());
        for (BlockingDeque<Element> queue : queuesByKey.values()) {
            drainWithinLimit(queue, result, sizePolicy);
        }
        return result;
    }

    public int totalByteSize() {
        int sizeInBytes = 0;

        for (BlockingDeque<Element> queue : queuesByKey.values()) {
            for (Element event : queue) {
                sizeInBytes += event.byteSize();
            }
        }

        return sizeInBytes;
    }

    public int size() {
        int size = 0;
        for (Queue<Element> queue : queuesByKey.values()) {
            size += queue.size();
        }
        return size;
    }

    public final Deque<Element> getOrCreateQueue(final String sessionKey) {
        // The lock makes check-and-put atomic among callers of this method, so two threads cannot
        // install different deques for one key. The get after the block still finds the entry,
        // since this class never removes keys.
        synchronized (queuesByKey) {
            if (!queuesByKey.containsKey(sessionKey)) {
                queuesByKey.put(sessionKey, new LinkedBlockingDeque<Element>());
            }
        }
        return queuesByKey.get(sessionKey);
    }

    /**
     * Chains iterators in the order given and drops exhausted ones from the front as they run out.
     */
    public static class ConcatIterator<T> implements Iterator<T> {
        public final Deque<Iterator<T>> iterators;

        public ConcatIterator(final Collection<Iterator<T>> iterators) {
            this.iterators = new LinkedBlockingDeque<>(iterators);
        }

        @Override
        public boolean hasNext() {
            // skip exhausted iterators, so empty queues don't end or break the iteration
            while (!iterators.isEmpty() && !iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return !iterators.isEmpty();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T result = iterators.peekFirst().next();
            // Dropping the iterator right after its last element keeps the head pointing at one
            // with elements left.
            if (!iterators.peekFirst().hasNext()) {
                iterators.removeFirst();
            }
            return result;
        }
    }
}
