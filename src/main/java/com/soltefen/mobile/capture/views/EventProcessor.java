package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers;
import com.soltefen.mobile.errors.ReportableException;
import com.soltefen.mobile.errors.SimpleRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.viewstack.ServiceLocator;

/**
 * This is an abstract implementation of a chain of responsibility pattern.
 */
public abstract class EventProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(EventProcessor.class);

    /**
     * Possible return values from evaluate implementation this tells the chain
     * if to continue or terminate processing.
     */
    public enum ProcessResult {
        Discard,      // Prevent further processing.
        Processed     // Continue processing.
    }


    /**
     * Holds the link to the next handler in the chain.
     */
    public EventProcessor next;

    /**
     * Prints a separator line in the debug log.
     */
    public boolean debugEnabled;

    /**
     * Optional service locator given by subclasses.
     */
    public ServiceLocator config;

    public EventProcessor() {
    }

    public EventProcessor(ServiceLocator config) {
        this.config = config;
    }

    /**
     * Returning Discard stops the chain; returning Processed passes the event to next.
     */
    public abstract ProcessResult evaluate(EventInfo info, EventTriggers.Trigger triggerMethod)  throws ReportableException;

    /**
     * Chain of handlers routing the event from client to the next object in the chain.
     *
     * @param triggerMethod The method which invoke the event.
     * @param info          Contains info of the event.
     * @throws ReportableException If processing fails or the event is discarded.
     */
    public void process(EventTriggers.Trigger triggerMethod, EventInfo info) throws ReportableException {
        // The start time is taken before evaluate, so the logged duration covers evaluate and the
        // separator logging.
        long now = System.currentTimeMillis();
        ProcessResult result = evaluate(info, triggerMethod);
        boolean logEnabled = LOG.isEnabled();
        if (debugEnabled && logEnabled) {
            LOG.log('d', "==================================================================");
        }

        if (logEnabled) {
            LOG.log('d', "Processor %s processing time took %d", toString(), (System.currentTimeMillis() - now));
        }

        // Discard ends the chain by throwing, so no later handler runs and the caller gets an
        // exception rather than a return value.
        if (result == ProcessResult.Discard) {
            // Terminate here.
            throw new SimpleRuntimeException(String.format("Event aborted at processor %s", this));
        }

        // A null next ends the chain normally.
        if (null != next) {
            // Continue processing.
            next.process(triggerMethod, info);
        }
    }
}
