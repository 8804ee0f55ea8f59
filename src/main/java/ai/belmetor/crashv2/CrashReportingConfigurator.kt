/*
 * Computes whether crash reporting is effectively enabled by combining a backend ceiling, read
 * from remote JSON, with a host runtime flag. Each resolve call refreshes the ceiling only when
 * remote config is present, always rereads the runtime flag, and then republishes the snapshot.
 * current reads that volatile snapshot without taking the lock.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

internal class CrashReportingConfigurator : Configurator<CrashReportingConfig> {

    private var beCeiling = BECeiling.DEFAULTS
    private var runtimeValues = RuntimeValues.DEFAULTS

    /**
     * Must stay declared after the two fields above, since its initializer reads them; both
     * defaults are true, so reporting starts enabled.
     */
    @Volatile
    private var currentConfig = constrain(beCeiling, runtimeValues)

    override val current: CrashReportingConfig get() = currentConfig

    // Crash reporting is effective only when both the backend and the host allow it.
    private fun constrain(be: BECeiling, rt: RuntimeValues) = CrashReportingConfig(
        effectiveEnabled = be.enabled && rt.enabled,
    )

    private fun extractCeiling(json: JSONObject): BECeiling {
        // An absent crashes section resets the ceiling to enabled rather than keeping the previous
        // one.
        val crashes = json.optJSONObject(SECTION_CRASHES) ?: return BECeiling.DEFAULTS
        return BECeiling(enabled = crashes.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled))
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues = RuntimeValues(
        enabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.enabled),
    )

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // With no remote config the earlier ceiling stays, so a backend false keeps reporting off.
        config.remoteConfig()?.let { beCeiling = extractCeiling(it) }
        runtimeValues = extractRuntime(config)
        currentConfig = constrain(beCeiling, runtimeValues)
    }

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

    companion object {
        const val SECTION_CRASHES = "crashes"
        const val KEY_ENABLED = "enabled"
        const val KEY_HOST = "crashes_host_enabled"
    }
}
