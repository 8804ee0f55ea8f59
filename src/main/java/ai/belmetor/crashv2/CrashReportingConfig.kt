/*
 * Immutable value holding whether crash reporting ends up enabled, with data-class equality.
 */
package ai.belmetor.crashv2

internal data class CrashReportingConfig(val effectiveEnabled: Boolean)
