/*
 * Runs crash-v2's lifecycle around one master flag: `start` and `reconfigure` first resolve the
 * config through the master configurator, then read `effectiveEnabled` from its `current` snapshot
 * to decide whether any delegate work happens. When the flag is on, a tombstones writer is opened
 * for `baseDir`, kept in `tombstonesVault` and handed to every delegate's `start`. `reconfigure`
 * compares the snapshot from before and after resolving, so a flip in either direction starts or
 * stops the delegates, and an unchanged flag only forwards the new config. Shutdown, whether
 * explicit or through disabling, always stops the delegates before the writer is closed and
 * cleared.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.runtime.Plugin
import ai.belmetor.core.runtime.PluginServices
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.jvm.JvmFatalCrashDelegate
import ai.belmetor.crashv2.postmortem.TombstonesVault
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import androidx.annotation.RestrictTo
import java.io.File

/**
 * Owns the crash-side runtime: opens the tombstones write-handle, owns the crash-v2 master
 * configurator that derives `effectiveEnabled`, and cascades `start` / `reconfigure` / `shutdown`
 * to a delegate list. The JVM factory uses [JvmFatalCrashDelegate] directly.
 *
 * Per-delegate fault isolation: a failure inside one delegate is logged + reported via diagnostics
 * but does not block sibling delegates.
 *
 * `start` and enable/disable transitions in `reconfigure` are wrapped in
 * [DiagnosticsRecorder.startTrace]. Lifecycle failures are swallowed, warned and reported.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class CrashesPlugin internal constructor(
    private val delegates: List<PluginDelegate>,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val baseDir: File,
    private val masterConfigurator: Configurator<CrashReportingConfig> = CrashReportingConfigurator(),
    // null falls back to TombstonesVault.DefaultFactory.
    private val tombstonesVaultFactory: TombstonesVault.Factory? = null,
) : Plugin {
    // Writer is opened at start and closed at shutdown.
    private val vaultFactory: TombstonesVault.Factory =
        tombstonesVaultFactory ?: TombstonesVault.DefaultFactory(diagnostics)

    // Plugin-lifetime writer between start() and shutdown().
    private var tombstonesVault: TombstonesWriter? = null

    override fun start(resolvedConfig: ResolvedConfig) {
        // The trace is started outside `runCatching` so the `finally` ends it on every path,
        // including the early return when disabled and any failure.
        val trace = diagnostics.startTrace("phx-crashes-plugin-start")
        try {
            runCatching {
                masterConfigurator.resolve(resolvedConfig)
                val effectiveEnabled = masterConfigurator.current.effectiveEnabled
                // `runCatching` is inline, so the `return` below leaves `start` itself: no writer
                // is opened, no delegate starts and no info line is logged, but `finally` still
                // ends the trace.
                if (!effectiveEnabled) {
                    // Master kill switch: skip the tombstones vault open and every
                    // delegate's start.
                    return
                }
                // Open the writer before starting the delegates.
                val writer = vaultFactory.forWrite(baseDir)
                // Stored before the cascade so that later shutdown or disabling can close it even
                // if a delegate's start fails. If `forWrite` throws, the field stays unchanged and
                // no delegate starts.
                tombstonesVault = writer
                // Priority 1 goes to `reportException` for delegate start failures; the
                // reconfigure and shutdown cascades use the default 0.
                cascade(priority = 1) { it.start(resolvedConfig, writer) }
                info(logger, LOG_TAG, LOG_AREA, "Plugin started (effectiveEnabled=$effectiveEnabled)")
            }.onFailure { e ->
                warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.start failed")
                diagnostics.reportException(e, LOG_AREA, "start", 1)
            }
        } finally {
            trace.end()
        }
    }

    override fun reconfigure(resolvedConfig: ResolvedConfig) {
        runCatching {
            // Must be read before `resolve` replaces `current`. For example, old true and new
            // false selects the shutdown branch below.
            val old = masterConfigurator.current
            masterConfigurator.resolve(resolvedConfig)
            val current = masterConfigurator.current
            // When the flag stays false, nothing reaches the delegates and no trace or log is
            // produced.
            if (old.effectiveEnabled == current.effectiveEnabled) {
                // effectiveEnabled unchanged — forward reconfigure to delegates.
                if (current.effectiveEnabled) cascade { it.reconfigure(resolvedConfig) }
                // The labeled return leaves only the lambda, which skips the transition trace and
                // the info log at the end.
                return@runCatching
            }
            val startTrace = diagnostics.startTrace("phx-crashes-plugin-reconfigure")
            try {
                if (current.effectiveEnabled) {
                    // false → true: fresh writer + delegate start cascade.
                    val writer = vaultFactory.forWrite(baseDir)
                    tombstonesVault = writer
                    cascade(priority = 1) { it.start(resolvedConfig, writer) }
                } else {
                    // true → false: delegate shutdown cascade in registration order,
                    // storage tear-down last.
                    cascade { it.shutdown() }
                    // The writer is null when it was never opened, for example when `forWrite`
                    // threw during `start`.
                    tombstonesVault?.close()
                    tombstonesVault = null
                }
            } finally {
                startTrace.end()
            }
            info(logger, LOG_TAG, LOG_AREA, "Plugin reconfigured (effectiveEnabled=${current.effectiveEnabled})")
        }.onFailure { e ->
            warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.reconfigure failed")
            diagnostics.reportException(e, LOG_AREA, "reconfigure")
        }
    }

    override fun shutdown() {
        runCatching {
            // This runs regardless of `effectiveEnabled`, so delegates receive `shutdown` whether
            // or not `start` reached them.
            cascade { it.shutdown() }
            tombstonesVault?.close()
            // Clearing the field means a repeated shutdown finds null and does not close the
            // writer twice.
            tombstonesVault = null
            info(logger, LOG_TAG, LOG_AREA, "Plugin shut down")
        }.onFailure { e ->
            warn(logger, LOG_TAG, LOG_AREA, "CrashesPlugin.shutdown failed")
            diagnostics.reportException(e, LOG_AREA, "shutdown")
        }
    }

    /** Per-delegate isolation: one delegate's failure stays bounded. */
    private fun cascade(priority: Int = 0, action: (PluginDelegate) -> Unit) {
        // Delegates run in list order. Each call has its own `runCatching`, so a throw from the
        // first delegate still lets the second one run.
        delegates.forEach { delegate ->
            runCatching {
                action(delegate)
            }.onFailure { e ->
                val simpleName = delegate::class.simpleName ?: "UnknownDelegate"
                warn(logger, LOG_TAG, LOG_AREA, "Delegate $simpleName failed")
                diagnostics.reportException(e, LOG_AREA, "cascade", priority)
            }
        }
    }

    companion object {
        const val TAG = "CrashesPlugin"

        /**
         * Plugin factory entry point. Wires only the JVM delegate.
         */
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun create(services: PluginServices): Plugin =
            CrashesPlugin(
                delegates =
                    listOf(
                        JvmFatalCrashDelegate(
                            clock = services.clock,
                            logger = services.logger,
                            diagnostics = services.diagnostics,
                            binder = services.uncaughtExceptionBinder,
                        ),
                    ),
                logger = services.logger,
                diagnostics = services.diagnostics,
                baseDir = services.baseDir,
            )
    }
}
