/*
 * Combines a backend ceiling from remote config with a runtime host flag into one enabled switch,
 * and both must be true. resolve recomputes the switch under a lock and publishes it through the
 * volatile current property, which readers use without locking.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

class TerminalAnrsConfigurator : Configurator<TerminalAnrsConfig> {

    private data class BECeiling(val enabled: Boolean) {
        companion object {
            val DEFAULTS = BECeiling(enabled = true)
        }
    }

    private data class RuntimeValues(val enabled: Boolean) {
        companion object {
            val DEFAULTS = RuntimeValues(enabled = true)
        }
    }

    /**
     * Both parts start enabled, so detection is on until a config turns it off.
     */
    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    @Volatile
    override var current: TerminalAnrsConfig = constrain(beCeiling, runtimeValues)
        private set

    /**
     * For example, ceiling true and runtime false gives effectiveEnabled false.
     */
    private fun constrain(be: BECeiling, rt: RuntimeValues) = TerminalAnrsConfig(
        effectiveEnabled = be.enabled && rt.enabled,
    )

    /**
     * If the crashes.fatal_anrs section or its enabled key is missing, the ceiling falls back to
     * enabled.
     */
    private fun extractCeiling(json: JSONObject): BECeiling {
        val node = json
            .optJSONObject(SECTION_CRASHES)
            ?.optJSONObject(SECTION_FATAL_ANRS)
            ?: return BECeiling.DEFAULTS
        return BECeiling(enabled = node.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled))
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues = RuntimeValues(
        enabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.enabled),
    )

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // With no remote config the previous ceiling is kept rather than reset, while runtime
        // values are re-read on every call.
        config.remoteConfig()?.let { beCeiling = extractCeiling(it) }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    companion object {
        const val SECTION_CRASHES = "crashes"
        const val SECTION_FATAL_ANRS = "fatal_anrs"
        const val KEY_ENABLED = "enabled"
        const val KEY_HOST = "terminal_anrs_host_enabled"
    }
}
