package com.soltefen.mobile.events2;

import com.soltefen.mobile.transport.Transmitter;

/**
 * A bundle of event data composed of a model and an optional visual payload.
 */
public interface EventData extends Sized {

    /**
     * A sequential event number.
     *
     * @return The event number.
     */
    int getEventNumber();

    /**
     * The kind of payload held by the event: 1 with a visual payload, 2 without one.
     *
     * @return A flag representing the type of payload.
     */
    int getKind();

    /**
     * Sends the data under the payload abstraction layer.
     *
     * @param transmitter A transmitter used to submit the data to a data gathering service.
     * @return Status of the sending operation.
     */
    boolean send(Transmitter transmitter);

    /**
     * The session this event belongs to; EventImpl returns its session ID here.
     */
    String getSessionName();
}
