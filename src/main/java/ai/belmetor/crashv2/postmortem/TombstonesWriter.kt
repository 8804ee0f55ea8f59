/*
 * Write side: each call gives the content lambda an OutputStream for one event's crash data.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import java.io.Closeable
import java.io.OutputStream

internal interface TombstonesWriter : Closeable {
    fun write(
        id: EventId,
        type: CrashType,
        content: (OutputStream) -> Unit,
    )
}
