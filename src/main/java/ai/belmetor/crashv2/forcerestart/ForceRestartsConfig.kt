/*
 * Holds the effective force-restart settings that ForceRestartsConfigurator builds and the
 * detector reads on each detection.
 */
package ai.belmetor.crashv2.forcerestart

internal data class ForceRestartsConfig(
    /** Gate for the whole detection flow; derived from BE + runtime flags at resolve() time. */
    val enabled: Boolean,

    /** Detection window in MILLISECONDS (BE encodes `window` in ms). */
    val windowMillis: Long,
)
