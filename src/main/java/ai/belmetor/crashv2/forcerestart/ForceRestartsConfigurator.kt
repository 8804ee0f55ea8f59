/*
 * Builds the effective ForceRestartsConfig from two sources: a backend ceiling parsed from the
 * remote JSON and a runtime host flag. resolve updates both under a lock and republishes current,
 * which is volatile so the detector can read it without locking. Before any resolve, current is
 * the default: disabled, with a 30_000 ms window.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig

import org.json.JSONObject

/**
 * Default [Configurator] implementation.
 *
 * Reads `crashes.force_restarts.enabled` and `.window` from the BE JSON; window is in milliseconds.
 * Non-positive windows fall back to the default, and the window is capped at
 * `Long.MAX_VALUE / 1000L` so that `(window * MICROS_PER_MILLI)` cannot overflow downstream when the
 * window is converted to microseconds.
 *
 * The runtime SDK flag `force_restarts_host_enabled` gates the whole flow: when `false`,
 * [ForceRestartsConfig.enabled] is `false` regardless of the BE value.
 */
internal class ForceRestartsConfigurator : Configurator<ForceRestartsConfig> {

    /**
     * Backend-side values; the defaults keep detection off until the remote config turns it on.
     */
    private data class BECeiling(val enabled: Boolean, val windowMillis: Long) {
        companion object {
            val DEFAULTS = BECeiling(enabled = false, windowMillis = DEFAULT_WINDOW_MILLIS)
        }
    }

    private data class RuntimeValues(val hostEnabled: Boolean) {
        companion object {
            // The host flag defaults to enabled.
            val DEFAULTS = RuntimeValues(hostEnabled = true)
        }
    }

    /**
     * Kept between resolves, so a config without remote JSON reuses the last parsed ceiling.
     */
    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    @Volatile
    override var current: ForceRestartsConfig = constrain(beCeiling, runtimeValues)
        private set

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // A null remote config leaves the previous ceiling in place, while the runtime flag is
        // re-read on every call.
        config.remoteConfig()?.let { beCeiling = extractCeiling(it) }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    /**
     * Enabled needs both the backend flag and the host flag; the window comes only from the
     * backend.
     */
    private fun constrain(be: BECeiling, rt: RuntimeValues): ForceRestartsConfig {
        return ForceRestartsConfig(
            enabled = be.enabled && rt.hostEnabled,
            windowMillis = be.windowMillis,
        )
    }

    private fun extractCeiling(json: JSONObject): BECeiling {
        // A missing crashes or force_restarts section resets to the defaults, which disables
        // detection even if an earlier config had enabled it.
        val fr = json.optJSONObject(SECTION_CRASHES)?.optJSONObject(SECTION_FORCE_RESTARTS)
            ?: return BECeiling.DEFAULTS
        return BECeiling(
            enabled = fr.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled),
            windowMillis = extractWindow(fr),
        )
    }

    private fun extractWindow(fr: JSONObject): Long {
        val raw = fr.optLong(KEY_WINDOW, DEFAULT_WINDOW_MILLIS)
        // Example: a window of 0 or -5 becomes 30_000, and Long.MAX_VALUE is cut to Long.MAX_VALUE
        // / 1_000, so the detector's multiplication by 1_000 stays in range.
        if (raw <= 0L) return DEFAULT_WINDOW_MILLIS
        return raw.coerceAtMost(MAX_WINDOW_MILLIS)
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues {
        return RuntimeValues(
            hostEnabled = config.getRuntime(
                KEY_HOST,
                RuntimeValues.DEFAULTS.hostEnabled,
            ),
        )
    }

    private companion object {
        const val SECTION_CRASHES = "crashes"
        const val SECTION_FORCE_RESTARTS = "force_restarts"
        const val KEY_ENABLED = "enabled"
        const val KEY_WINDOW = "window"
        const val KEY_HOST = "force_restarts_host_enabled"

        const val DEFAULT_WINDOW_MILLIS = 30_000L
        const val MAX_WINDOW_MILLIS = Long.MAX_VALUE / 1_000L
    }
}
