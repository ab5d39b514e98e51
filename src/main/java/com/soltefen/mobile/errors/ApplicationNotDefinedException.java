/*
 * Agent error for an application id that isn't defined; the given id is formatted into the
 * message.
 */
package com.soltefen.mobile.errors;

import com.soltefen.mobile.exceptions.AgentException;

public class ApplicationNotDefinedException extends AgentException {

    public ApplicationNotDefinedException(String appId) {
        super(String.format("Application id %s not defined", appId));
    }

}
