package com.soltefen.mobile.transport;

/**
 * Told when the server failed certificate validation.
 */
public interface SecurityBreachListener {

    void onSecurityBreach();
}
