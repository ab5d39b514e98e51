package com.soltefen.mobile.util;

/**
 * Converts one value into another.
 */
public interface Converter2<I, O> {
    O convert(I in);
}
