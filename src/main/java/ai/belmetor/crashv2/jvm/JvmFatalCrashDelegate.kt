/*
 * Binds or unbinds a JvmCrashRecorder on the uncaught-exception binder according to the resolved
 * config. start resolves config, stores the writer and applies the flag; reconfigure re-resolves
 * and re-applies; shutdown unbinds. Each entry point wraps its body in runCatching, so failures
 * are logged and reported to diagnostics rather than thrown to the caller. applyEnabled is the
 * only place that binds, and boundRecorder records whether a recorder is currently registered,
 * which makes repeated enables and disables idempotent.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.runtime.UncaughtExceptionBinder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.info
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.crashv2.Constants.LOG_TAG
import ai.belmetor.crashv2.LOG_AREA
import ai.belmetor.crashv2.PluginDelegate
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import androidx.annotation.GuardedBy

internal class JvmFatalCrashDelegate(
    private val clock: Clock,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val binder: UncaughtExceptionBinder,
    private val configurator: Configurator<TerminalJvmCrashesConfig> = TerminalJvmCrashesConfigurator(),
    private val recorderFactory: JvmCrashRecorder.Factory =
        JvmCrashRecorder.DefaultFactory(
            clock = clock,
            formatter = JvmCrashFormatter(),
        ),
) : PluginDelegate {
    /**
     * This field is non-null exactly while a recorder is registered with binder. It is assigned
     * only after bind returns, so a throwing bind leaves it null.
     */
    @GuardedBy("lifecycle thread")
    private var boundRecorder: JvmCrashRecorder? = null
    /**
     * This field is set by start and never cleared, not even by shutdown, so a reconfigure after
     * shutdown with enabled=true binds a new recorder on the stored writer.
     */
    private var tombstonesVault: TombstonesWriter? = null

    override fun start(
        resolved: ResolvedConfig,
        tombstonesVault: TombstonesWriter,
    ) {
        runCatching {
            // Config is resolved before the vault is stored. If resolve throws, the vault stays
            // null and later reconfigure calls remain no-ops.
            configurator.resolve(resolved)
            this.tombstonesVault = tombstonesVault
            val enabled = configurator.current.enabled
            applyEnabled(enabled, tombstonesVault)
            logger.info(LOG_TAG, LOG_AREA, "Delegate started (enabled=$enabled)")
        }.onFailure { throwable ->
            logger.warn(LOG_TAG, LOG_AREA, "JvmFatalCrashDelegate.start failed")
            diagnostics.reportException(throwable, LOG_AREA, "start", 1)
        }
    }

    override fun reconfigure(resolved: ResolvedConfig) {
        runCatching {
            configurator.resolve(resolved)
            // The property is copied into a local so the null check smart-casts; a var property
            // cannot be smart-cast directly.
            val vault = tombstonesVault
            if (vault == null) {
                // reconfigure before start — no-op.
                logger.debug(LOG_TAG, LOG_AREA, "reconfigure before start — no-op")
                return@runCatching
            }
            applyEnabled(configurator.current.enabled, vault)
        }.onFailure { throwable ->
            logger.warn(LOG_TAG, LOG_AREA, "JvmFatalCrashDelegate.reconfigure failed")
            diagnostics.reportException(throwable, LOG_AREA, "reconfigure")
        }
    }

    override fun shutdown() {
        runCatching {
            unbind()
            logger.info(LOG_TAG, LOG_AREA, "Delegate shutdown")
        }.onFailure { throwable ->
            logger.warn(LOG_TAG, LOG_AREA, "JvmFatalCrashDelegate.shutdown failed")
            diagnostics.reportException(throwable, LOG_AREA, "shutdown")
        }
    }

    private fun applyEnabled(
        enabled: Boolean,
        vault: TombstonesWriter,
    ) {
        if (enabled) {
            // If a recorder is already bound, it is kept even when vault differs, so a second
            // start with a new writer leaves the recorder built on the first one.
            if (boundRecorder == null) {
                val recorder = recorderFactory.create(vault)
                binder.bind(recorder)
                boundRecorder = recorder
                logger.info(LOG_TAG, LOG_AREA, "Recorder engaged")
            }
        } else {
            unbind()
        }
    }

    /**
     * No-op if no recorder is currently bound. Called from both the
     * `enabled=false` transition and [shutdown]; safe to invoke twice in a
     * row.
     */
    private fun unbind() {
        // binder.unbind runs before the field is cleared. If unbind throws, boundRecorder stays
        // set and a later call retries the unbind.
        val recorder = boundRecorder ?: return
        binder.unbind(recorder)
        boundRecorder = null
        logger.info(LOG_TAG, LOG_AREA, "Recorder disengaged")
    }

    companion object {
        const val TAG = "JvmFatalCrashDelegate"
    }
}
