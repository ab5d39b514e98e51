/*
 * Keeps one sample deque for each trigger that has an enabled struggle signal. The constructor
 * maps each enabled signal type to its trigger through StruggleDetectionProcessor.buildTriggerMap
 * and creates an empty LinkedList the first time a trigger appears, so signals that share a
 * trigger also share a queue. getQueue returns that queue, or null for triggers without one.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.SignalDetails.SignalType;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TriggerQueues {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetectionProcessor.class);

    public final Map<Trigger, Deque<ThrottleFilter.FrameSample>> queues = new HashMap<Trigger, Deque<ThrottleFilter.FrameSample>>();

    /**
     * Static map giving Activity and Dialog each a single parent, Touch.
     */
    public static final Map<Trigger, List<Trigger>> triggerParents = new HashMap<Trigger, List<Trigger>>();

    static {
        triggerParents.put(Trigger.Activity, Collections.singletonList(Trigger.Touch));
        triggerParents.put(Trigger.Dialog, Collections.singletonList(Trigger.Touch));
    }

    public TriggerQueues(Map<SignalType, StruggleConfigs.StruggleConfig> signals) {
        Map<SignalType, Trigger> signalsToTriggers = StruggleDetectionProcessor.buildTriggerMap();
        SignalType[] signalTypes = SignalType.values();
        for (SignalType signalType : signalTypes) {
            StruggleConfigs.StruggleConfig signalConfig = signals.get(signalType);
            // Signals missing from the map or disabled get no queue.
            if (signalConfig != null && signalConfig.enabled) {
                Trigger trigger = signalsToTriggers.get(signalType);
                if (trigger == null) {
                    // An enabled signal without a trigger mapping aborts construction.
                    throw new NullPointerException(String.format("No trigger mthod for type %s", signalType));
                }
                if (!queues.containsKey(trigger)) {
                    queues.put(trigger, new LinkedList<ThrottleFilter.FrameSample>());
                }
            }
        }
    }

    /**
     * Returns null for triggers with no enabled signal, so callers must check before use.
     */
    public Deque<ThrottleFilter.FrameSample> getQueue(Trigger trigger) {
        if (queues.containsKey(trigger)) {
            return queues.get(trigger);
        }
        return null;
    }
}
