/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.soltefen.mobile.payload;

public interface Tagged {
}
