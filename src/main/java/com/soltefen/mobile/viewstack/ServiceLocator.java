package com.soltefen.mobile.viewstack;

/**
 * Looks up an object by its id.
 */

public interface ServiceLocator {

    <T> T getService(int id);
}
