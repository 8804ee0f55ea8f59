/*
 * Turns OS exit records into ANR events during a postmortem pass. detect applies the config gate,
 * then keeps ANR records newer than the process ledger's cutoff. The record whose pid matches the
 * ledger becomes the current event, and every other record becomes an early historical event.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.LOG_AREA
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import ai.belmetor.crashv2.postmortem.TerminalEventDetector
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Detects terminal ANRs from the OS exit info records and builds the ANR events once the ANR
 * subtype config applies.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal class TerminalAnrDetector(
    private val extractor: OSExitInfoExtractor,
    private val logger: ILogger,
    private val configurator: Configurator<TerminalAnrsConfig> = TerminalAnrsConfigurator(),
) : TerminalEventDetector {

    override fun detect(input: PostmortemInput): DetectionResult {
        // Apply the last-seen config before reading the gate.
        input.lastSeenConfig?.let { configurator.resolve(it) }

        // When the gate is off, no exit records are read at all.
        if (!configurator.current.effectiveEnabled) {
            debug(logger, LOG_TAG, LOG_AREA, "Terminal ANR subtype gate disabled")
            return DetectionResult(null, emptyList())
        }

        // Without a ledger there is no pid or cutoff to compare against, so nothing is reported.
        val ledger = input.processLedger ?: return DetectionResult(null, emptyList())

        // The strict timestamp filter drops records exactly at the cutoff. Sorting by time makes
        // firstOrNull below pick the oldest record with the ledger's pid.
        val records =
            extractor
                .extractSince(ledger.sinceTimestamp)
                .filter { it.reason == ApplicationExitInfo.REASON_ANR }
                .filter { it.pid > 0 }
                .filter { it.timestamp > ledger.sinceTimestamp }
                .sortedBy { it.timestamp }

        // Split: current-process ANR vs historical carryover.
        val currentProcessAnr = records.firstOrNull { it.pid == ledger.pid }
        // Identity comparison removes only the chosen record, so a second record with the same pid
        // still ends up historical.
        val historicalAnrs = records.filter { it !== currentProcessAnr }

        val currentEvent = currentProcessAnr?.toEvent(isEarly = false)
        val historicalEvents = historicalAnrs.map { it.toEvent(isEarly = true) }

        // For example, one current ANR plus two others gives a count of 3.
        val count = historicalEvents.size + (if (currentEvent != null) 1 else 0)
        if (count > 0) {
            debug(logger, LOG_TAG, LOG_AREA, "Detected $count terminal ANR incident(s)")
        }
        return DetectionResult(currentEvent, historicalEvents)
    }

    /**
     * The id is built only from the record's timestamp and pid, and the trace supplier is passed
     * through unopened.
     */
    private fun OSExitInfoRecord.toEvent(isEarly: Boolean): Event = TerminalAnrEvent(
        id = EventId.deterministic(timestamp, pid),
        occurredAt = timestamp,
        description = description,
        isEarly = isEarly,
        osTrace = traceStream,
    )
}
