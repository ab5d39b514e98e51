/*
 * Builds, once in the constructor, a struggle detector for each enabled signal type and groups the
 * detectors by the trigger that feeds them. StruggleDetectionProcessor supplies the map from
 * signal type to trigger. The TriggerQueues supply the event queue each detector reads from.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.capture.views.StruggleDetectionProcessor.EventTask;
import com.soltefen.mobile.capture.views.StruggleConfigs.StruggleConfig;
import com.soltefen.mobile.events2.SignalDetails.SignalType;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Capture capable of catching bad user experience by identifying struggle patterns in the application.
 */
public class StruggleDetectors {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetectionProcessor.class);
    /**
     * Detectors are keyed by trigger. Each LinkedHashSet keeps its tasks in SignalType declaration
     * order and drops a repeated task.
     */
    public final Map<Trigger, Collection<EventTask>> detectorsByType = new HashMap<>();
    public final TriggerQueues sensors;


    public StruggleDetectors(Map<SignalType, StruggleConfig> configs, TriggerQueues sensors) {
        this.sensors = sensors;
        Map<SignalType, Trigger> struggleTriggers = StruggleDetectionProcessor.buildTriggerMap();
        for (SignalType str : SignalType.values()) {
            // A disabled type gets no detector. Its trigger gets no map entry unless some enabled
            // type maps to it.
            if (!configs.get(str).enabled) {
                continue;
            }
            Trigger trg = struggleTriggers.get(str);
            if (!detectorsByType.containsKey(trg)) {
                detectorsByType.put(trg, new LinkedHashSet<>());
            }
            EventTask action = null;
            // Detectors are chosen by ordinal. The tilt and rage-click detectors read the Tilt and
            // Touch queues, using the repeat count and timeframe from their own configs. The other
            // two detectors take only this instance.
            switch (str.ordinal()) {
                case 0:
                    action = new TooManyTiltsAction(this, sensors.getQueue(Trigger.Tilt),
                            configs.get(SignalType.TOO_MANY_TILTS).repeatedActionTrigger, configs.get(SignalType.TOO_MANY_TILTS).triggerTimeframeMs);
                    break;
                case 1:
                    action = new RageClickProcessor(this, sensors.getQueue(Trigger.Touch),
                            configs.get(SignalType.RAGE_CLICK).repeatedActionTrigger, configs.get(SignalType.RAGE_CLICK).triggerTimeframeMs, configs);
                    break;
                case 2:
                    action = new DeadClickAction(this);
                    break;
                case 3:
                    action = new ZoomProcessor(this);
                    break;
                default:
                    LOG.log('e', "StruggleType not cover %s", str.name());
                    break;
            }
            detectorsByType.get(struggleTriggers.get(str)).add(action);
        }
    }
}
