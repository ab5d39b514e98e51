package com.soltefen.mobile.events2;

/**
 * Roughly Provide event size in byte.
 */
public interface Sized {


    /**
     * @return The approximate byte size of the event
     */
    int byteSize();

}
