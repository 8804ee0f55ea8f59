/*
 * Stand-in for the SDK core (not part of this plug-in): the crash surface the core hands the host,
 * under the name the plug-in gives it.
 */
package ai.belmetor.crasharchbridge

interface a {
    fun setCrashReportingEnabled(enabled: Boolean)

    fun setAnrsEnabled(enabled: Boolean)
}
