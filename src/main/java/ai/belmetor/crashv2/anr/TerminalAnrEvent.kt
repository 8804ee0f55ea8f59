/*
 * Wraps one detected ANR as a CRASH_ANR event whose input opens the OS trace on demand, and adds
 * ANR-specific fields to its JSON.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.serialization.JsonStreamWriter
import java.io.InputStream

/**
 * `ANR` event carrying the raw OS trace stream.
 */
class TerminalAnrEvent(
    id: EventId,
    occurredAt: Long,
    private val description: String?,
    private val isEarly: Boolean,
    osTrace: () -> InputStream?,
) : Event(
        type = EventType.CRASH_ANR,
        occurredAt = occurredAt,
        id = id,
        input =
            object : TraceSource {
                /**
                 * Each open() call invokes the supplier again, so the trace is only read when the
                 * input is opened.
                 */
                override fun open(): InputStream? = osTrace()
            },
        isV2 = true,
    ) {
    // Base fields come first, then the possibly null description, a fixed v2 tag and the early
    // flag.
    override fun serializeFields(writer: JsonStreamWriter) {
        super.serializeFields(writer)
        writer.name("ANR_message").value(description)
        writer.name("anr_version").value("v2")
        writer.name("early_anr").value(isEarly)
    }
}
