/*
 * Decides which stored JVM crash tombstones a postmortem pass claims as the terminal crash and
 * which it only stages. detect first resolves the last seen config, whose current value gates the
 * whole detector. It then needs a process ledger, whose sinceTimestamp splits the tombstones by
 * time. cleanup is the later step that removes tombstones by id once they are handed off.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.LOG_AREA
import ai.belmetor.crashv2.postmortem.CrashType
import ai.belmetor.crashv2.postmortem.DetectionResult
import ai.belmetor.crashv2.postmortem.StagingTerminalDetector
import ai.belmetor.crashv2.postmortem.TombstonesReader

/**
 * [StagingTerminalDetector] for Java/Kotlin unhandled exceptions.
 *
 * Reads the stored tombstones, keeps only `type == CrashType.JVM`, and splits them
 * by the process ledger's `sinceTimestamp`: the latest crash after that boundary is
 * the terminal candidate, every other crash is staged.
 */
internal class JvmCrashDetector(
    private val tombstoneReader: TombstonesReader,
    private val logger: ILogger,
    private val configurator: Configurator<TerminalJvmCrashesConfig> = TerminalJvmCrashesConfigurator(),
) : StagingTerminalDetector {

    override fun detect(input: PostmortemInput): DetectionResult {
        // Resolve the last seen config before checking the gate.
        val lastSeenConfig = input.lastSeenConfig
        if (lastSeenConfig != null) configurator.resolve(lastSeenConfig)
        if (!configurator.current.enabled) {
            debug(logger, LOG_TAG, LOG_AREA, "JVM crash subtype gate disabled")
            return DetectionResult(null, emptyList())
        }
        // No process ledger means no claim.
        val ledger = input.processLedger ?: return DetectionResult(null, emptyList())

        val tombstones = tombstoneReader.readAll()
            .filter { it.type == CrashType.JVM }
        val events = tombstones.map { JvmCrashEvent(it.id, it.occurredAt, it.trace) }

        // Crashes after the ledger boundary belong to the previous process run.
        val (postBoundary, preBoundary) = events.partition {
            // Strictly greater: a crash stamped exactly at sinceTimestamp lands in preBoundary and
            // is staged.
            it.occurredAt > ledger.sinceTimestamp
        }
        // At most one JVM crash is expected after the boundary.
        if (postBoundary.size > 1) {
            debug(logger, LOG_TAG, LOG_AREA, "latch-invariant violation, count=${postBoundary.size}")
        }
        // Latest wins; for example, boundary 50 with post-boundary crashes at 100 and 200 gives
        // candidate 200, and 100 goes to staging.
        val candidate = postBoundary.maxByOrNull { it.occurredAt }
        // Identity comparison removes only the chosen instance, so another event with the same
        // occurredAt is still staged.
        val staging = (postBoundary.filter { it !== candidate } + preBoundary)
        return DetectionResult(candidate, staging)
    }

    /**
     * Staged tombstones not in handedOff stay stored and are read again by the next detect.
     */
    override fun cleanup(handedOff: Set<EventId>) {
        // Delete handed-off tombstones only.
        tombstoneReader.delete(handedOff)
    }
}
