/*
 * Stand-in for the SDK core (not part of this plug-in): the SDK's event model, its types and
 * its ids.
 */
package ai.belmetor.core.client

import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.serialization.JsonStreamWriter

enum class EventType {
    CRASH_JVM,
    CRASH_ANR,
    CRASH_FORCE_RESTART,
    CAUGHT_EXCEPTIONS,
}

/** 24 lowercase hex digits: 16 for the first number, 8 for the second. */
data class EventId(val value: String) {
    companion object {
        fun deterministic(first: Long, second: Int): EventId = deterministic(first.toULong(), second.toUInt())

        fun deterministic(first: ULong, second: UInt): EventId =
            EventId(first.toString(16).padStart(16, '0') + second.toString(16).padStart(8, '0'))
    }
}

open class Event(
    type: EventType,
    val occurredAt: Long,
    val id: EventId,
    val input: TraceSource?,
    val isV2: Boolean,
) {
    val eventType: EventType = type

    open fun serializeFields(writer: JsonStreamWriter) {
        writer.name("type").value(eventType.name)
        writer.name("id").value(id.value)
        writer.name("occurred_at").value(occurredAt)
        writer.name("v2").value(isV2)
    }
}
