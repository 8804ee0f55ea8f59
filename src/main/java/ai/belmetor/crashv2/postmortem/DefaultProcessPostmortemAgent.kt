/*
 * Works out what ended the previous process by running a list of terminal-event detectors over a
 * postmortem input and merging what they report into one result. `detect` wraps `detectInternal`
 * in a diagnostics trace and a catch-all, so the caller always gets a result. `detectInternal`
 * checks the master config gate, then the process ledger, then asks each detector in turn and
 * picks one attributed event by precedence. All other events are reported as unattributed.
 * `cleanup` is a separate call that lets staging detectors drop their artifacts. The companion
 * `create` builds the detector list from the API level and from whether an `ActivityManager` is
 * available.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.client.EventType
import ai.belmetor.core.config.Configurator
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessPostmortemAgent
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.CrashReportingConfig
import ai.belmetor.crashv2.CrashReportingConfigurator
import ai.belmetor.crashv2.LOG_AREA
import ai.belmetor.crashv2.anr.TerminalAnrDetector
import ai.belmetor.crashv2.forcerestart.ForceRestartDetector
import ai.belmetor.crashv2.jvm.JvmCrashDetector

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import androidx.annotation.Keep
import androidx.annotation.RestrictTo

import java.io.File

/**
 * Default [ProcessPostmortemAgent] implementation.
 *
 * Holds the detector list and an internal kill-switch control. [cleanup] is just a set of
 * detector cleanup calls.
 *
 * The default detector list is `[JvmCrashDetector, TerminalAnrDetector, ForceRestartDetector]`.
 *
 * **Multi-event tiebreak.** When more than one detector attributes a result, the precedence ladder
 * is `CRASH_JVM > CRASH_ANR > CRASH_FORCE_RESTART > CAUGHT_EXCEPTIONS`. The winner becomes
 * `PostmortemResult.attributedToProcess`; the losers land in `unattributed` so upstream still
 * sees them. No event is silently dropped.
 *
 * **Failure model.** A failing detector is treated as no-op rather than crashing the agent.
 * Failures are logged + diagnostics-recorded.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DefaultProcessPostmortemAgent
    /**
     * The order of `detectors` matters: results are collected in this order, unattributed events
     * keep it, and when two attributed events have the same type and time, the earlier detector
     * wins.
     */
    internal constructor(
        private val detectors: List<TerminalEventDetector>,
        private val logger: ILogger,
        private val diagnostics: DiagnosticsRecorder,
        private val masterConfigurator: Configurator<CrashReportingConfig> =
            CrashReportingConfigurator(),
    ) : ProcessPostmortemAgent {
        // The trace is started before the `try` and ended in `finally`, so it closes on every
        // path, including the safety-net return.
        override fun detect(input: PostmortemInput): PostmortemResult {
            val trace = diagnostics.startTrace("phx-crashes-postmortem")
            return try {
                detectInternal(input)
            } catch (t: Throwable) {
                // Top-level safety net — even unanticipated failures must not crash the
                // caller. Individual detector errors are already caught inside detectInternal.
                logger.error(LOG_TAG, LOG_AREA, "Agent top-level failure", t)
                reportException(diagnostics, t, LOG_AREA, "detect", 1)
                // Returning `EMPTY` instead of rethrowing means a broken pass looks to the caller
                // like a pass with nothing found.
                PostmortemResult.EMPTY
            } finally {
                trace.end()
            }
        }

        override fun cleanup(handedOff: Set<EventId>) {
            // Only detectors that also implement `StagingTerminalDetector` take part in cleanup;
            // all other detectors are skipped here.
            val stagingDetectors = detectors.filterIsInstance<StagingTerminalDetector>()
            // Each detector gets its own `runCatching`, so a failure in one still lets the rest of
            // the list clean up.
            for (detector in stagingDetectors) {
                // A cleanup failure must not propagate.
                runCatching { detector.cleanup(handedOff) }.onFailure { throwable ->
                    logger.warn(
                        LOG_TAG,
                        LOG_AREA,
                        "cleanup failed; artifacts persist for re-detection",
                    )
                    // After the report, the loop moves on to the next staging detector.
                    reportException(diagnostics, throwable, LOG_AREA, "cleanup")
                }
            }
        }

        @Suppress("ReturnCount")
        private fun detectInternal(input: PostmortemInput): PostmortemResult {
            // Resolve the master `crashes.enabled` gate from the last seen config snapshot and
            // early-return `EMPTY` when the configurator reports `effectiveEnabled == false`.
            // Placed BEFORE the ledger guards so a disabled module never reads `ledger.pid` etc.
            input.lastSeenConfig?.let { masterConfigurator.resolve(it) }
            if (!masterConfigurator.current.effectiveEnabled) {
                logger.debug(LOG_TAG, LOG_AREA, "crashes.enabled master gate disabled")
                // Drain staging artifacts before early-returning. Empty `handedOff` because
                // nothing was promoted this pass.
                cleanup(handedOff = emptySet())
                return PostmortemResult.EMPTY
            }

            // A null ledger or a bad pid returns before any detector runs, and unlike the
            // disabled-gate path, it does not call `cleanup`.
            val ledger = input.processLedger
            if (ledger == null) {
                // No prior process to attribute.
                return PostmortemResult.EMPTY
            }

            // Both zero and negative pids are rejected, so a ledger needs `pid >= 1` to reach the
            // detectors.
            if (ledger.pid <= 0) {
                // Last-line guard against malformed input.
                logger.error(LOG_TAG, LOG_AREA, "Malformed ProcessLedger: pid=${ledger.pid}")
                reportException(
                    diagnostics,
                    IllegalArgumentException("Malformed ProcessLedger"),
                    LOG_AREA,
                    "detect",
                    1,
                )
                return PostmortemResult.EMPTY
            }

            // `map` keeps exactly one result per detector, in list order, because a throwing
            // detector is replaced by an empty `DetectionResult` rather than being dropped.
            val detectorResults =
                detectors.map { detector ->
                    runCatching { detector.detect(input) }.getOrElse { throwable ->
                        val name =
                            detector::class.simpleName ?: detector::class.qualifiedName ?: "UnknownDetector"
                        logger.error(LOG_TAG, LOG_AREA, "Detector $name failed", throwable)
                        reportException(
                            diagnostics,
                            throwable,
                            LOG_AREA,
                            "detect",
                            1,
                        )
                        DetectionResult(null, emptyList())
                    }
                }

            // Detectors whose result has no attributed event drop out here. If every detector
            // returns null, `winner` below is null and the result has no attribution.
            val attributedCandidates = detectorResults.mapNotNull { it.attributedToProcess }
            // Tie-break: higher precedence event type wins; later occurredAt breaks ties within
            // the same type. Losers' events flow into the agent's unattributed list so upstream
            // still sees them.
            val winner =
                attributedCandidates.maxWithOrNull(
                    compareBy<Event>({ precedence(it.eventType) }, { it.occurredAt }),
                )

            // For example, a JVM crash at time 100 and an ANR at time 200 give keys (3, 100) and
            // (2, 200), so the JVM crash wins despite being earlier. Two ANRs at 100 and 200 are
            // ranked by time, so 200 wins. `maxWithOrNull` only replaces its current best on a
            // strictly greater key, so on an exact tie the first candidate in detector order is
            // kept.
            if (attributedCandidates.size > 1 && winner != null) {
                logger.debug(
                    LOG_TAG,
                    LOG_AREA,
                    "DefaultProcessPostmortemAgent: ${attributedCandidates.size} attributed " +
                        "candidates — ${winner.eventType} wins, demoted " +
                        "${attributedCandidates.filterNot { it === winner }.map { it.eventType }}",
                )
            }

            // Losers are removed by identity (`===`), so only the exact winning instance leaves
            // the list. Any other event, even an equal one, stays as a loser.
            val losers = attributedCandidates.filterNot { it === winner }
            // In the final list, every detector's own unattributed events come first, in detector
            // order, and the demoted candidates are appended after them.
            val unattributed = detectorResults.flatMap { it.unattributed }

            return PostmortemResult(
                attributedToProcess = winner,
                unattributed = unattributed + losers,
            )
        }

        /**
         * Precedence of an event type; higher wins.
         *
         * Order:
         * 1. `CRASH_JVM`
         * 2. `CRASH_ANR`
         * 3. `CRASH_FORCE_RESTART`
         * 4. `CAUGHT_EXCEPTIONS`
         */
        private fun precedence(eventType: EventType): Int =
            when (eventType) {
                // The `when` has no `else`, so adding a new `EventType` value stops compilation
                // here until it is given a precedence.
                EventType.CRASH_JVM -> PRECEDENCE_JVM
                EventType.CRASH_ANR -> PRECEDENCE_ANR
                EventType.CRASH_FORCE_RESTART -> PRECEDENCE_FORCE_RESTART
                EventType.CAUGHT_EXCEPTIONS -> PRECEDENCE_CAUGHT_EXCEPTIONS
            }

        companion object {
            private const val TAG: String = "DefaultProcessPostmortemAgent"

            // Tie-break ordering values; higher wins.
            private const val PRECEDENCE_JVM: Int = 3
            /**
             * Only the relative order of these values is used, through the comparator in
             * `detectInternal`.
             */
            private const val PRECEDENCE_ANR: Int = 2
            private const val PRECEDENCE_FORCE_RESTART: Int = 1
            private const val PRECEDENCE_CAUGHT_EXCEPTIONS: Int = 0

            /**
             * Production factory.
             *
             * Wires the default detector list (`[JvmCrashDetector, TerminalAnrDetector,
             * ForceRestartDetector]`) over a memoizing [OSExitInfoExtractor] built on top of
             * `ActivityManager` — gated by `Build.VERSION.SDK_INT >= 30`. On older platforms
             * the OS-exit detectors are omitted and only `JvmCrashDetector` runs, reading
             * from [TombstonesVault].
             */
            @JvmStatic
            @Keep
            fun create(
                context: Context,
                baseDir: File,
                logger: ILogger,
                diagnostics: DiagnosticsRecorder,
            ): ProcessPostmortemAgent {
                // The extractor is null below API 30, and also when the system service is missing
                // or is not an `ActivityManager`.
                val osExitInfoExtractor =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                            ?.let(::DefaultOSExitInfoExtractor)
                    } else {
                        null
                    }
                // The tombstone reader comes from the factory's recovery mode rooted at `baseDir`,
                // and is used only by `JvmCrashDetector`.
                val tombstoneFactory =
                    TombstonesVault.DefaultFactory(diagnostics = diagnostics)
                val detectors =
                    defaultDetectors(
                        osExitInfoExtractor = osExitInfoExtractor,
                        tombstoneReader = tombstoneFactory.forRecovery(baseDir),
                        logger = logger,
                        diagnostics = diagnostics,
                    )
                // The master gate is not passed in here, so the production agent uses the default
                // `CrashReportingConfigurator` created by the constructor.
                return DefaultProcessPostmortemAgent(
                    detectors = detectors,
                    logger = logger,
                    diagnostics = diagnostics,
                )
            }

            /**
             * Builds the default detector list for the available API level.
             *
             * On API 30+ with an extractor available, the OS-exit detectors are included, all
             * sharing a single [MemoizingOSExitInfoExtractor] wrapper. Otherwise only
             * [JvmCrashDetector] runs (reading from [TombstonesReader]).
             */
            @Suppress("ReturnCount")
            private fun defaultDetectors(
                osExitInfoExtractor: OSExitInfoExtractor?,
                tombstoneReader: TombstonesReader,
                logger: ILogger,
                diagnostics: DiagnosticsRecorder,
            ): List<TerminalEventDetector> {
                // `JvmCrashDetector` is added first and unconditionally, so it runs on every API
                // level and leads the result order.
                val detectors = mutableListOf<TerminalEventDetector>()
                detectors +=
                    JvmCrashDetector(
                        tombstoneReader = tombstoneReader,
                        logger = logger,
                    )
                // Either condition on its own is enough to stop here. The API check still applies
                // when a caller passes a non-null extractor on an older platform.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || osExitInfoExtractor == null) {
                    // Without an OS exit-info extractor only `JvmCrashDetector` is registered.
                    return detectors
                }
                // A single wrapper is built and handed to both OS-exit detectors, so they read
                // through the same `MemoizingOSExitInfoExtractor` instance instead of each
                // wrapping the raw extractor.
                val memoized = MemoizingOSExitInfoExtractor(osExitInfoExtractor)
                detectors +=
                    TerminalAnrDetector(
                        extractor = memoized,
                        logger = logger,
                    )
                // `ForceRestartDetector` is registered last, and it is the only detector here that
                // also receives `diagnostics`.
                detectors +=
                    ForceRestartDetector(
                        extractor = memoized,
                        logger = logger,
                        diagnostics = diagnostics,
                    )
                // On API 30 and above with an extractor, the list holds three detectors in JVM,
                // ANR, force-restart order. This matches the precedence ladder, so exact ties also
                // favour the higher-precedence detector.
                return detectors
            }
        }
    }
