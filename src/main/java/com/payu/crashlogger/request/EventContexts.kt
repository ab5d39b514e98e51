/*
 * Groups app, device and OS info, and toString labels the group Contexts.
 */
package com.payu.crashlogger.request

data class EventContexts(
    val app: AppInfo,
    val device: DeviceInfo,
    val os: OsInfo
) {
    override fun toString(): String {
        return "Contexts(app=$app, device=$device, os=$os)"
    }
}
