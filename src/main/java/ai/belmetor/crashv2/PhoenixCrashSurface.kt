/*
 * Each setter writes one boolean runtime key inside the core control's config mutator. Nothing is
 * stored or checked in this class; it only forwards the host's value to that key.
 */
package ai.belmetor.crashv2

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.crasharchbridge.a

/**
 * crash-v2's config-mutator surface: routes host overrides for crash reporting and ANRs
 * to the matching runtime config keys.
 */
class PhoenixCrashSurface(
    private val coreSurface: BelmetorCoreSurface,
) : a {
    override fun setCrashReportingEnabled(enabled: Boolean) {
        coreSurface.control().withConfigMutator { it.setRuntime("crashes_host_enabled", enabled) }
    }

    override fun setAnrsEnabled(enabled: Boolean) {
        coreSurface.control().withConfigMutator { it.setRuntime("terminal_anrs_host_enabled", enabled) }
    }
}
