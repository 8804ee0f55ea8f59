/*
 * Reads the exit reasons that the platform recorded for this app and turns those newer than a
 * cutoff into OSExitInfoRecord values, with times in microseconds. extractSince queries
 * ActivityManager once, filters the entries by time, and maps each one that remains through
 * toRecord.
 */
package ai.belmetor.crashv2.postmortem

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Extracts historical ApplicationExitInfo records from the operating system.
 *
 * This implementation uses [ActivityManager.getHistoricalProcessExitReasons]
 * to retrieve what the OS knows about the app's process terminations, including
 * termination reasons, process importance at death, and app state history.
 *
 * **Requirements**: Android 11 (API 30) or higher.
 *
 * The timestamp returned by the OS (milliseconds) is automatically
 * converted to microseconds.
 */
@RequiresApi(Build.VERSION_CODES.R)
class DefaultOSExitInfoExtractor(
    private val activityManager: ActivityManager,
) : OSExitInfoExtractor {

    /**
     * sinceTimestamp must be in microseconds, and the comparison is strict: an exit at 1,700 ms
     * becomes 1,700,000 µs and is kept only when sinceTimestamp is below 1,700,000.
     */
    override fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord> {
        val exitReasons =
            activityManager.getHistoricalProcessExitReasons(
                /* packageName = */ null, // All processes of this package
                /* pid = */ 0, // All PIDs
                /* maxNum = */ 0, // No limit
            )

        // Output keeps the order in which the OS returned the entries, and filtering runs before
        // mapping, so skipped entries never build a record.
        return exitReasons
            .asSequence()
            .filter { (it.timestamp * MICROS_PER_MILLI) > sinceTimestamp }
            .map { it.toRecord() }
            .toList()
    }

    /**
     * traceStream is a lambda, so the traceInputStream property is not read until a
     * consumer invokes it, and it is read again on each invocation.
     */
    private fun ApplicationExitInfo.toRecord(): OSExitInfoRecord = OSExitInfoRecord(
        reason = reason,
        pid = pid,
        timestamp = timestamp * MICROS_PER_MILLI,
        importance = importance,
        description = description,
        processStateSummary = processStateSummary,
        traceStream = { traceInputStream },
    )

    private companion object {
        const val MICROS_PER_MILLI = 1_000L
    }
}
