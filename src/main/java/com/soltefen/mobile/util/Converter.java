package com.soltefen.mobile.util;

/**
 * Converts one value into another.
 */
public interface Converter<I, O> {
    O convert(I in);
}
