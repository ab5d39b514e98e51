package com.soltefen.mobile.transport;

/**
 * Has no methods. ServiceConnector casts the held instance to Agent to report a breach.
 */
public interface SecurityBreachListener {
}
