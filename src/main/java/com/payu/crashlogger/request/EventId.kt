/*
 * Wraps a UUID as an event id, random unless one is given, compared by UUID value and printed as
 * 32 hex digits without dashes.
 */
package com.payu.crashlogger.request

import java.util.UUID

internal class EventId {
    val uuid: UUID

    constructor() {
        uuid = UUID.randomUUID()
    }

    // Uses the given UUID, or a random one when none is given
    constructor(uuid: UUID?) {
        this.uuid = uuid ?: UUID.randomUUID()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // This needs an exact class match, so an instance of a subclass never equals an EventId.
        if (o == null || EventId::class.java != o.javaClass) return false
        val eventId = o as EventId
        return uuid.compareTo(eventId.uuid) == 0
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    override fun toString(): String {
        return uuid.toString().replace("-", "")
    }

    companion object {
        val EMPTY_EVENT_ID = EventId(UUID(0, 0))
    }
}
