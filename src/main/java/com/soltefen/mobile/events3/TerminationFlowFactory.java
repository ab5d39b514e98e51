package com.soltefen.mobile.events3;

import com.soltefen.mobile.events2.EventRecord;

import java.util.List;

/**
 * Builds the flow that sends or backs up the pending events when the app terminates on a fatal
 * crash.
 */
public interface TerminationFlowFactory {

    TerminationAware create(List<EventRecord> events, boolean requiresNetwork);
}
