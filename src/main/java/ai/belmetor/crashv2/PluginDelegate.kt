package ai.belmetor.crashv2

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.crashv2.postmortem.TombstonesWriter

/**
 * Per-platform crash-handling delegate.
 *
 * [CrashesPlugin] cascades every plugin event across all delegates uniformly, catching and
 * reporting a failure of one delegate without blocking the others.
 */
internal interface PluginDelegate {
    /**
     * Called from [CrashesPlugin.start], and from [CrashesPlugin.reconfigure] when crash
     * reporting becomes enabled.
     *
     * @param resolved the config snapshot at start.
     * @param tombstonesVault plugin-owned writer for tombstones.
     */
    fun start(
        resolved: ResolvedConfig,
        tombstonesVault: TombstonesWriter,
    )

    /**
     * Forward config changes while crash reporting stays enabled.
     */
    fun reconfigure(resolved: ResolvedConfig)

    /**
     * Called on plugin shutdown, and from [CrashesPlugin.reconfigure] when crash reporting
     * becomes disabled.
     */
    fun shutdown()
}
