package com.soltefen.mobile.viewstack;

/**
 * Looks up an object by its id.
 */

public interface ViewLocator {

    <T> T findViewById(int id);
}
