/*
 * Pairs a fixed name with a start time that can still be changed after construction.
 */
package com.soltefen.mobile.events;

public class NamedTimestamp {
    public final String name;
    public long startTime;

    public NamedTimestamp(String name, long start) {
        this.name = name;
        startTime = start;
    }
}
