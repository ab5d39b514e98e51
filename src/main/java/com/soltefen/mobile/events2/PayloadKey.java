package com.soltefen.mobile.events2;

import java.util.Arrays;

/**
 * Holds data used for payload creation.
 */
public class PayloadKey {

    public final int length;
    public final byte[] bytes;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PayloadKey.class != o.getClass()) return false;
        PayloadKey that = (PayloadKey) o;
        return length == that.length &&
                Arrays.equals(bytes, that.bytes);
    }

    /**
     * Hashes only the bytes. Equal keys always have equal bytes, so this stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * The array is kept, not copied. The length is stored separately and is the size that byteSize
     * counts.
     */
    public PayloadKey(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }
}
