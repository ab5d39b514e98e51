package com.soltefen.mobile.events2;

/**
 * Iterable over stored event data.
 * @param <Element> The event data type returned by the iterator.
 */
public interface EventIterable<Element extends EventData> extends Iterable<Element> {

}
