/*
 * Declares no members beyond those inherited from EventDispatch.
 */
package com.soltefen.mobile.transport;

import com.soltefen.mobile.dispatch.EventDispatch;

public interface SecurityBreachHandler extends EventDispatch {
}
