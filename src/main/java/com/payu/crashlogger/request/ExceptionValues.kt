/*
 * Wraps the list of exception values, and toString labels it Exception.
 */
package com.payu.crashlogger.request

data class ExceptionValues(
    val values: List<ExceptionValue>,
) {
    override fun toString(): String {
        return "Exception(values=$values)"
    }
}
