/*
 * One stored crash: event id, occurrence time, crash type and an optional trace source.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.postmortem.TraceSource

internal class Tombstone(
    val id: EventId,
    val occurredAt: Long,
    val type: CrashType,
    val trace: TraceSource?,
)
