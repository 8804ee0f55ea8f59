package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.postmortem.TraceSource

/**
 * JVM crash event built from a stored JVM tombstone.
 */
class JvmCrashEvent(id: EventId, occurredAt: Long, trace: TraceSource?) : Event(
    type = EventType.CRASH_JVM,
    occurredAt = occurredAt,
    id = id,
    input = trace,
    isV2 = true,
)
