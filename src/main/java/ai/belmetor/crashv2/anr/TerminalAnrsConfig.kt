/*
 * Holds the single resolved switch that gates terminal ANR detection.
 */
package ai.belmetor.crashv2.anr

data class TerminalAnrsConfig(
    val effectiveEnabled: Boolean,
)
