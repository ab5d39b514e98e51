/*
 * Parses the "custom_events" configuration list into EventInfo rules grouped by event type. Only
 * entries that pass every check are kept, and the reason for each dropped entry is logged.
 * eventsByType is rebuilt by each load that finds at least one entry. When the agent stops, every
 * stored event of the supported types has its completed flag reset. Static tables map the accepted
 * operator and label names to the integer codes stored in EventInfo.
 */
package com.soltefen.mobile.events;

import android.text.TextUtils;

import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Repository of custom {@link EventInfo} definitions parsed from the configuration.
 */
public class EventRepository implements ConfigListener, LifecycleListener {

    /**
     * Only "content" is accepted as an event type, and createEventsMap makes one bucket for each
     * entry here.
     */
    public static final Collection<String> contentTypes = Collections.singletonList("content");
    public static final Collection<String> fireRateTypes = new HashSet<>(Arrays.asList("once", "multiple"));
    public static final Collection<String> ruleOperators = new HashSet<>(Arrays.asList("contains", "startsWith"));

    public final EventListener host;
    public static final Logger log = LoggerFactory.getLogger(EventRepository.class);
    public Map<String, Collection<EventInfo>> eventsByType = createEventsMap();

    /**
     * Filled in the static block below. The keys must match ruleOperators and the accepted labelAs
     * values, because load looks up the codes by those same names.
     */
    public static Map<String, Integer> ruleOperatorCodes = new HashMap<>();
    public static Map<String, Integer> labelCodes = new HashMap<>();


    /**
     * Clears completed on every event held for each supported type. It runs from onStop; the
     * events stay in their buckets and only their flag changes.
     */
    public void resetCompletedEvents() {
        log.log('d', "Event Repository onAgentStopped");
        if (eventsByType != null) {
            for (String eventTypeCode : contentTypes) {
                final Collection<EventInfo> events = eventsByType.get(eventTypeCode);
                if (events != null) {
                    for (final EventInfo event : events) {
                        log.log('d', "Setting event %s as not completed following clearEvents call", event);
                        event.completed = false;
                    }
                }
            }
        }
    }

    static {
        ruleOperatorCodes.put("contains", 1);
        ruleOperatorCodes.put("startsWith", 2);

        labelCodes.put("formValidationStruggle", 1);
        labelCodes.put("event", 2);
    }

    @Override
    public void onStart(){}

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator) {}

    @Override
    public void onStop() {
        resetCompletedEvents();
    }

    public EventRepository(EventListener host) {
        this.host = host;
    }

    @Override
    public void load(final ConfigNode config) {
        final Collection<ConfigNode> events = config.getList("custom_events");

        // An empty list returns before the map is replaced, so events from the previous load stay
        // in place.
        if (events.isEmpty()) {
            return;
        }

        // A fresh map, so entries from an earlier load are dropped rather than merged with the new
        // ones.
        eventsByType = createEventsMap();
        for (ConfigNode eventConfig : events) {
            final String name = (String) eventConfig.get("name");
            if (TextUtils.isEmpty(name)) {
                log.log('s', "Invalid event with no name, discarding");
                continue;
            }

            final String type = (String) eventConfig.get("type");
            boolean supportedType = type != null && contentTypes.contains(type);
            if (supportedType == false) {
                log.log('s', "Event type %s is illegal. origin from configuration %s", type, eventConfig);
                continue;
            }

            // A missing fireRate defaults to "once"; any value other than "once" or "multiple"
            // rejects the entry.
            final String fireRate = eventConfig.getOrDefault("fireRate","once");
            boolean supportedFireRate = fireRate != null && fireRateTypes.contains(fireRate);

            if (supportedFireRate == false) {
                log.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate, eventConfig);
                continue;
            }

            final String labelAs = (String) eventConfig.get("labelAs");
            // containsKey(null) is false on a HashMap, so a missing labelAs rejects the entry just
            // like an unknown one.
            if (labelCodes.containsKey(labelAs) == false) {
                log.log('s', "labelAs type %s is illegal. origin from configuration %s", labelAs, eventConfig);
                continue;
            }

            final Collection<ConfigNode> triggers = eventConfig.getList("triggerRules");

            if (triggers.isEmpty()) {
                log.log('s', "Event %s is illegal as it has no trigger rules", name);
                continue;
            }

            // Only the first trigger rule is used; any later rules in the list are ignored.
            ConfigNode trigger = null;
            if (triggers instanceof List) {
                trigger = ((List<ConfigNode>) triggers).get(0);
            } else {
                trigger = triggers.iterator().next();
            }

            if (trigger == null) {
                log.log('s', "event %s has to have at least 1 trigger rule", eventConfig);
                continue;
            }

            String operator = null;
            // The operator is the first of "contains" or "startsWith" that the trigger holds as a
            // key, in the HashSet's iteration order. A trigger with both keys uses whichever one
            // the set yields first.
            for (String ruleOperator : ruleOperators) {
                if (trigger.containsKey(ruleOperator)) {
                    operator = ruleOperator;
                    break;
                }
            }
            String value = null;
            if (operator != null) {
                value = (String) trigger.get(operator);
            }
            // TextUtils.isEmpty is true for null, so a trigger with no known operator, or with an
            // empty value, lands in the else branch and is dropped.
            if (!TextUtils.isEmpty(value)) {
                final Collection<EventInfo> typeEvents = eventsByType.get(type);
                if (typeEvents == null) {
                    log.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                    continue;
                }
                // Example: name "x", fireRate "once", trigger {"contains": "abc"} and labelAs
                // "event" give EventInfo("x", "once", 1, "abc", 2), which is added to the
                // "content" bucket.
                final EventInfo eventInfo = new EventInfo(name, fireRate, ruleOperatorCodes.get(operator), value, labelCodes.get(labelAs));
                log.log('d', "Successfully parsed and created event %s", eventInfo);
                typeEvents.add(eventInfo);
            } else {
                log.log('s', "Trigger %s is invalid due to unsupported rule or value", trigger);
            }

        }
    }

    /**
     * Buckets are CopyOnWriteArraySet, so iteration works on a snapshot. Adding an event equal to
     * one already present leaves the set unchanged.
     */
    public static Map<String, Collection<EventInfo>> createEventsMap() {
        final Map<String, Collection<EventInfo>> typesMap = new ConcurrentHashMap<>(contentTypes.size());
        for (final String type : contentTypes) {
            final Collection<EventInfo> events = new CopyOnWriteArraySet<>();
            typesMap.put(type, events);
        }
        return typesMap;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}
