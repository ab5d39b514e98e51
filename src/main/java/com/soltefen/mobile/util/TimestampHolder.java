package com.soltefen.mobile.util;

/**
 * Holds a timestamp, -1 while unset.
 */
public class TimestampHolder {

    /**
     * -1 means unset, so a stored time must not be -1.
     */
    public long startTime;

    public TimestampHolder() {
        this.startTime = -1;
    }
}
