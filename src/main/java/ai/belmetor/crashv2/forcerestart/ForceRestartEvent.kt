/*
 * Represents a detected force restart as a CRASH_FORCE_RESTART event, whose serialized form is the
 * base event fields followed by the detection window in microseconds under force_restart_window.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.serialization.JsonStreamWriter

/**
 * Crash event marking a detected force restart.
 *
 * [windowMicros] is the detection window in microseconds and is serialized as
 * `force_restart_window`. The ms->us conversion is done by the caller (see
 * [ForceRestartDetector.detect]).
 */
internal class ForceRestartEvent(
    eventId: EventId,
    occurredAt: Long,
    private val windowMicros: Long,
) : Event(
    type = EventType.CRASH_FORCE_RESTART,
    occurredAt = occurredAt,
    id = eventId,
    input = null,
    isV2 = false,
) {
    /**
     * Calls super first, so the window field is written after the shared event fields.
     */
    override fun serializeFields(writer: JsonStreamWriter) {
        super.serializeFields(writer)
        writer.name("force_restart_window").value(windowMicros)
    }
}
