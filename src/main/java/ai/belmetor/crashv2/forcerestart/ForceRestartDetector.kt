/*
 * Decides, after a relaunch, whether the previous process ended through a user-requested exit and
 * was quickly relaunched in the foreground, returning a ForceRestartEvent or the shared EMPTY
 * result. detect first refreshes the configurator from the input's last-seen config. It then runs
 * its gates in a fixed order: config enabled, ledger present, an attributable exit record,
 * foreground recency of that record, a foreground current launch, and a relaunch delay within the
 * window. Any failed gate returns EMPTY, and unattributed is always empty. Exit
 * times and the current process start are compared in microseconds, while the window arrives in
 * milliseconds.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.ForegroundTransitions
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.LOG_AREA
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import ai.belmetor.crashv2.postmortem.TerminalEventDetector

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build

import androidx.annotation.RequiresApi

/**
 * Detects app force restarts on Android 11+ by reading exit records with reason
 * [ApplicationExitInfo.REASON_USER_REQUESTED].
 *
 * A force restart is reported only when all of these hold:
 *
 * 1. A `REASON_USER_REQUESTED` exit record with `pid > 0` exists after the ledger's
 *    `sinceTimestamp` and belongs to the ledger's process.
 * 2. The exited process was in the foreground, or left it shortly before the exit.
 * 3. The current launch is `IMPORTANCE_FOREGROUND`.
 * 4. The relaunch happened within [ForceRestartsConfig.windowMillis] of the exit.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal class ForceRestartDetector(
    private val extractor: OSExitInfoExtractor,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val configurator: Configurator<ForceRestartsConfig> = ForceRestartsConfigurator(),
) : TerminalEventDetector {

    override fun detect(input: PostmortemInput): DetectionResult {
        // Resolve first so the configurator picks up the latest config even when detection
        // bails out below.
        input.lastSeenConfig?.let { configurator.resolve(it) }

        val config = configurator.current
        if (!config.enabled) {
            debug(logger, LOG_TAG, LOG_AREA, "Force restarts gate disabled")
            return EMPTY
        }

        // Without a process ledger there is no cutoff or pid to attribute records to, so detection
        // stops here.
        val ledger = input.processLedger ?: return EMPTY

        // Keeps only user-requested records with a real pid stamped strictly after the cutoff, so
        // a record at exactly sinceTimestamp is excluded. Sorting ascending makes the firstOrNull
        // below pick the earliest one.
        val filteredByCutoff =
            extractor
                .extractSince(ledger.sinceTimestamp)
                .filter { it.reason == ApplicationExitInfo.REASON_USER_REQUESTED }
                .filter { it.pid > 0 }
                .filter { it.timestamp > ledger.sinceTimestamp }
                .sortedBy { it.timestamp }
        // Only a record of the ledger's own process is attributable; the earliest one wins.
        val matching = filteredByCutoff.firstOrNull { it.pid == ledger.pid }
        if (matching == null) {
            debug(logger, LOG_TAG, LOG_AREA, "No attributable force-restart record")
            return EMPTY
        }
        // Counts every filtered record besides the chosen one, including later records of the same
        // pid; with three candidates, two are logged as dropped.
        val dropped = filteredByCutoff.size - 1
        if (dropped > 0) {
            debug(
                logger,
                LOG_TAG,
                LOG_AREA,
                "Dropped $dropped unattributed force-restart record(s)",
            )
        }

        if (!passesForegroundRecency(matching, ledger.foregroundTransitions)) {
            debug(
                logger,
                LOG_TAG,
                LOG_AREA,
                "FG-recency gate rejected pid=${matching.pid} ts=${matching.timestamp}",
            )
            return EMPTY
        }

        // A missing current process is logged, reported to diagnostics and yields no event, since
        // the relaunch time cannot be checked without it.
        val current = input.currentProcess
        if (current == null) {
            warn(
                logger,
                LOG_TAG,
                LOG_AREA,
                "CurrentProcessInfo missing; cannot validate relaunch window",
            )
            reportException(
                diagnostics,
                IllegalStateException("CurrentProcessInfo missing"),
                LOG_AREA,
                "detect",
            )
            return EMPTY
        }

        // Only a launch the user sees counts as a relaunch; any other importance rejects the
        // candidate.
        val isForegroundLaunch =
            current.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (!isForegroundLaunch) {
            debug(
                logger,
                LOG_TAG,
                LOG_AREA,
                "Launch not foreground (importance=${current.importance}); not a user relaunch",
            )
            return EMPTY
        }

        // Both values are in microseconds; a start at or before the exit cannot be a relaunch
        // after that exit.
        val deltaMicros = current.startEpochMicros - matching.timestamp
        if (deltaMicros <= 0L) {
            warn(
                logger,
                LOG_TAG,
                LOG_AREA,
                "Clock anomaly: process start precedes exit; dropping candidate",
            )
            return EMPTY
        }
        // With the default 30_000 ms window the limit is 30_000_000 µs. An exit at 1_000_000 and a
        // start at 20_000_000 give 19_000_000 and pass, and a delta exactly at the limit also
        // passes.
        if (deltaMicros > config.windowMillis * MICROS_PER_MILLI) {
            debug(logger, LOG_TAG, LOG_AREA, "Relaunch outside window (delta=$deltaMicros)")
            return EMPTY
        }

        debug(logger, LOG_TAG, LOG_AREA, "Force restart detected pid=${matching.pid} ts=${matching.timestamp}")

        // The event id is built from the exit timestamp and pid, and occurredAt is the exit time
        // rather than the relaunch time.
        return DetectionResult(
            attributedToProcess = ForceRestartEvent(
                eventId = EventId.deterministic(matching.timestamp, matching.pid),
                occurredAt = matching.timestamp,
                windowMicros = config.windowMillis * MICROS_PER_MILLI,
            ),
            unattributed = emptyList(),
        )
    }

    /**
     * Accepts at once when the exit record's own importance was foreground or foreground service.
     * Otherwise it falls back to the ledger's last foreground transitions, where non-positive
     * times count as unset.
     */
    private fun passesForegroundRecency(
        rec: OSExitInfoRecord,
        ft: ForegroundTransitions?,
    ): Boolean {
        return when {
            rec.importance == ActivityManager.RunningAppProcessInfo
                .IMPORTANCE_FOREGROUND_SERVICE -> true
            rec.importance == ActivityManager.RunningAppProcessInfo
                .IMPORTANCE_FOREGROUND -> true
            else -> {
                val entered = ft?.enteredForegroundAt?.takeIf { it > 0L }
                val left = ft?.leftForegroundAt?.takeIf { it > 0L }
                when {
                    // Still in the foreground when the process exited.
                    entered != null && (left == null || entered > left) -> true
                    // Left the foreground within the grace period before the exit.
                    left != null -> {
                        val delta = rec.timestamp - left
                        // Example: leaving the foreground at 5_000_000 and exiting at 24_000_000
                        // gives 19_000_000, within the 20_000_000 µs grace. A negative delta,
                        // where the exit came before leaving, fails.
                        delta in 0L..FG_GRACE_MICROS
                    }
                    else -> false
                }
            }
        }
    }

    private companion object {
        const val TAG = "ForceRestartDetector"
        const val MICROS_PER_MILLI = 1_000L
        const val FG_GRACE_MICROS: Long = 20_000_000L
        val EMPTY = DetectionResult(attributedToProcess = null, unattributed = emptyList())
    }
}
