// Stand-in for com.razorpay.ValidationListener (Razorpay custom UI SDK, not served).
package com.razorpay;

import java.util.Map;

public interface ValidationListener {
    void onValidationSuccess();

    /** The map holds "field" and "description". */
    void onValidationError(Map<String, String> error);
}
