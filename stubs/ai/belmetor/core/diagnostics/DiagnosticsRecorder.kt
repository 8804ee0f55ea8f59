/*
 * Stand-in for the SDK core (not part of this plug-in): the SDK's own health recorder, with
 * traces and reported exceptions, called both as a top-level function and as an extension.
 */
package ai.belmetor.core.diagnostics

import java.util.concurrent.CopyOnWriteArrayList

interface DiagnosticsRecorder {
    fun startTrace(name: String): Trace

    fun record(report: ExceptionReport)
}

fun interface Trace {
    fun end()
}

data class ExceptionReport(val throwable: Throwable, val area: String, val operation: String, val priority: Int)

fun reportException(
    recorder: DiagnosticsRecorder,
    throwable: Throwable,
    area: String,
    operation: String,
    priority: Int = 0,
) = recorder.record(ExceptionReport(throwable, area, operation, priority))

@JvmName("reportExceptionOn")
fun DiagnosticsRecorder.reportException(throwable: Throwable, area: String, operation: String, priority: Int = 0) =
    reportException(this, throwable, area, operation, priority)

/** Keeps what it is given: the names of ended traces and the reported exceptions. */
class MemoryDiagnosticsRecorder : DiagnosticsRecorder {
    val endedTraces = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<ExceptionReport>()

    override fun startTrace(name: String) = Trace { endedTraces += name }

    override fun record(report: ExceptionReport) {
        reports += report
    }
}
