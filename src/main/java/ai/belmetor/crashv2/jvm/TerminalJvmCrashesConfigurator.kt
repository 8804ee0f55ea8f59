/*
 * Holds the latest TerminalJvmCrashesConfig and recomputes it on every resolve as the AND of a
 * backend ceiling and a runtime flag. resolve is synchronized and publishes its result through a
 * volatile field, so current reads without taking the lock. The backend ceiling survives across
 * resolves when no remote config is present, while the runtime flag is re-read every time.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.config.Configurator
import ai.belmetor.core.config.ResolvedConfig
import org.json.JSONObject

/**
 * Resolves [TerminalJvmCrashesConfig] from a [ResolvedConfig]:
 *
 * - `bE`: BE value `crashes.fatal.enabled`. Defaults `true` when the key is
 *   absent.
 * - `rt`: runtime `jvm_crashes_host_enabled`. Defaults `true`. Flipping off at
 *   runtime unbinds the JvmCrashRecorder (see [JvmFatalCrashDelegate]).
 */
internal class TerminalJvmCrashesConfigurator : Configurator<TerminalJvmCrashesConfig> {
    @Volatile
    override var current: TerminalJvmCrashesConfig = constrain(BECeiling.DEFAULTS, RuntimeValues.DEFAULTS)
        private set

    private var beCeiling: BECeiling = BECeiling.DEFAULTS
    private var runtimeValues: RuntimeValues = RuntimeValues.DEFAULTS

    @Synchronized
    override fun resolve(config: ResolvedConfig) {
        // A null remote config keeps the previous backend ceiling instead of resetting it to the
        // default.
        config.remoteConfig()?.let { json ->
            beCeiling = extractCeiling(json)
        }
        runtimeValues = extractRuntime(config)
        current = constrain(beCeiling, runtimeValues)
    }

    /**
     * The backend value acts as a ceiling. For example, crashes.fatal.enabled=false with the
     * runtime flag true yields enabled=false, and only true with true yields true.
     */
    private fun constrain(
        be: BECeiling,
        rt: RuntimeValues,
    ): TerminalJvmCrashesConfig = TerminalJvmCrashesConfig(enabled = be.enabled && rt.enabled)

    private fun extractCeiling(json: JSONObject): BECeiling {
        // If the crashes object or its fatal child is missing, the ceiling resets to the default
        // true. For example, {"crashes":{}} yields enabled=true for the backend side.
        val fatal =
            json.optJSONObject(SECTION_CRASHES)?.optJSONObject(SECTION_FATAL)
                ?: return BECeiling.DEFAULTS
        return BECeiling(enabled = fatal.optBoolean(KEY_ENABLED, BECeiling.DEFAULTS.enabled))
    }

    private fun extractRuntime(config: ResolvedConfig): RuntimeValues =
        RuntimeValues(
            enabled = config.getRuntime(KEY_HOST, RuntimeValues.DEFAULTS.enabled),
        )

    private data class BECeiling(
        val enabled: Boolean,
    ) {
        companion object {
            val DEFAULTS = BECeiling(enabled = true)
        }
    }

    private data class RuntimeValues(
        val enabled: Boolean,
    ) {
        companion object {
            val DEFAULTS = RuntimeValues(enabled = true)
        }
    }

    private companion object {
        const val SECTION_CRASHES = "crashes"
        const val SECTION_FATAL = "fatal"
        const val KEY_ENABLED = "enabled"
        const val KEY_HOST = "jvm_crashes_host_enabled"
    }
}
