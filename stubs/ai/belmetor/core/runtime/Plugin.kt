/*
 * Stand-in for the SDK core (not part of this plug-in): the lifecycle the core drives a plug-in
 * through, and the services it hands one.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import java.io.File

interface Plugin {
    fun start(resolvedConfig: ResolvedConfig)

    fun reconfigure(resolvedConfig: ResolvedConfig)

    fun shutdown()
}

class PluginServices(
    val clock: Clock,
    val logger: ILogger,
    val diagnostics: DiagnosticsRecorder,
    val uncaughtExceptionBinder: UncaughtExceptionBinder,
    val baseDir: File,
)
