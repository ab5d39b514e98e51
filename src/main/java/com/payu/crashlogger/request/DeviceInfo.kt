package com.payu.crashlogger.request

data class DeviceInfo(
    val brand: String,
    val manufacturer: String,
    val model: String
) {
    override fun toString(): String {
        // Renders as Device(...) with every field value inline.
        return "Device(brand=$brand, manufacturer=$manufacturer, model=$model)"
    }
}
