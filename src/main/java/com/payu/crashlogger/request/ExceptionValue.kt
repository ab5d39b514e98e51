package com.payu.crashlogger.request

data class ExceptionValue(
    val type: String,
    val value: String,
    val module: String
) {
    override fun toString(): String {
        // Renders as ExceptionValue(...) with every field value inline.
        return "ExceptionValue(type=$type, value=$value, module=$module)"
    }
}
