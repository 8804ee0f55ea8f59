/*
 * Plain carrier for one OS process-exit record: reason, pid, timestamp and importance as raw
 * numbers, with an optional description, state bytes and a trace.
 */
package ai.belmetor.crashv2.postmortem

import androidx.annotation.RestrictTo
import java.io.InputStream

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class OSExitInfoRecord(
    val reason: Int,
    val pid: Int,
    val timestamp: Long,
    val importance: Int,
    // The OS-supplied exit reason text, if any.
    val description: String?,
    val processStateSummary: ByteArray?,
    // Opens the trace stream on demand.
    val traceStream: () -> InputStream?,
)
