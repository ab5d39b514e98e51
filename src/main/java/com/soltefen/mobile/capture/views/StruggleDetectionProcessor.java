/*
 * Feeds events to per-trigger struggle detectors. evaluate skips events that already carry a
 * signal, and Debug events. It appends a FrameSample of the event to its trigger's queue, clears
 * the queues of triggers listed for it in TriggerQueues.triggerParents, then runs the first
 * detector task for that trigger whose accepts returns true. Queues and detectors are built
 * together from one StruggleConfigs, first from an empty configuration and again on every load, so
 * a load drops queued samples.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.SignalDetails.SignalType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.EmptyConfiguration;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class StruggleDetectionProcessor extends EventProcessor implements ConfigListener {

    public static final Logger logger = LoggerFactory.getLogger(StruggleDetectionProcessor.class);

    /**
     * Replaced together with struggleDetectors, which is constructed with this queue set.
     */
    public TriggerQueues triggerQueues;
    public StruggleDetectors struggleDetectors;

    public StruggleDetectionProcessor(ServiceLocator serviceLocator) {
        super(serviceLocator);
        // The empty configuration gives working queues and detectors before any load.
        StruggleConfigs configT = new StruggleConfigs(EmptyConfiguration.INSTANCE);
        triggerQueues = new TriggerQueues(configT.configs);
        struggleDetectors = new StruggleDetectors(configT.configs, triggerQueues);
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger triggerType) {
        // An event that already carries a signal is neither sampled nor checked again.
        if(eventInfo.signal != null){
            logger.log('d', "Struggle already set for eventInfo %s. ignoring", eventInfo);
            return ProcessResult.Processed;
        }
        logger.log('d', "triggerMethod %s", triggerType);
        switch (triggerType) {
            case Debug:
                return ProcessResult.Processed;
        }
        TriggerQueues queues = triggerQueues;
        Deque<ThrottleFilter.FrameSample> queue = queues.getQueue(triggerType);
        // Triggers without a configured queue are not sampled.
        if (queue != null) {
            ThrottleFilter.FrameSample frameSample = new ThrottleFilter.FrameSample(eventInfo);
            queue.add(frameSample);
            TriggerQueues.LOG.log('d', "event added %s for trigger %s", frameSample, triggerType);
        }
        // The listed queues are emptied after the new sample is added, so this trigger's own queue
        // keeps it unless the trigger lists itself.
        Collection<Trigger> childTriggers = TriggerQueues.triggerParents.get(triggerType);
        if (null != childTriggers) {
            for (Trigger trigger : childTriggers) {
                if (null != queues.getQueue(trigger)) {
                    queues.getQueue(trigger).clear();
                }
            }
        }

        // accept
        StruggleDetectors detectors = struggleDetectors;
        Collection<StruggleDetectionProcessor.EventTask> tasks = null;
        if (detectors.detectorsByType.containsKey(triggerType))
            tasks = detectors.detectorsByType.get(triggerType);
        if (null != tasks && !tasks.isEmpty()) {
            for (StruggleDetectionProcessor.EventTask task : tasks) {
                // Only the first accepting task executes; later tasks are not consulted.
                if (task.accepts(eventInfo)) {
                    logger.log('d', "task accept %s", triggerType);
                    task.execute(eventInfo);
                    break;
                }
            }
        }

        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode plugin) {
        // Builds fresh queues, so samples gathered under the old configuration are lost.
        StruggleConfigs struggleConfigs = new StruggleConfigs(plugin);
        triggerQueues = new TriggerQueues(struggleConfigs.configs);
        struggleDetectors = new StruggleDetectors(struggleConfigs.configs, triggerQueues);
    }

    /**
     * Three signal types map to Touch and one maps to Tilt; each call returns a new mutable map.
     */
    public static Map<SignalType, Trigger> buildTriggerMap() {
        Map<SignalType, Trigger> triggerMap = new HashMap<>();
        triggerMap.put(SignalType.RAGE_CLICK, Trigger.Touch);
        triggerMap.put(SignalType.DEAD_CLICK, Trigger.Touch);
        triggerMap.put(SignalType.ZOOM, Trigger.Touch);
        triggerMap.put(SignalType.TOO_MANY_TILTS, Trigger.Tilt);

        return triggerMap;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    /**
     * The processor calls accepts first, and execute only on the first task that accepts.
     */
    public interface EventTask {
        void execute(EventInfo eventInfo);

        boolean accepts(EventInfo eventInfo);
    }
}
