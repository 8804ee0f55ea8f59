/*
 * Checks how the master, JVM, ANR and force-restart configurators turn an optional remote config
 * and host runtime flags into their enabled states and the force-restart window. resolveAll feeds
 * one config to all four shared instances and reads their results in a fixed order. Because the
 * instances keep state between resolves, the order of calls inside the first test matters: each
 * expectation depends on what the earlier resolves left behind.
 */
package ai.belmetor.crashv2

import ai.belmetor.crashv2.anr.TerminalAnrsConfigurator
import ai.belmetor.crashv2.forcerestart.ForceRestartsConfigurator
import ai.belmetor.crashv2.jvm.TerminalJvmCrashesConfigurator
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfiguratorsTest {
    /**
     * The same four instances are reused across every resolve in a test, so a later resolve with
     * no remote config can show what the earlier one left.
     */
    private val master = CrashReportingConfigurator()
    private val jvm = TerminalJvmCrashesConfigurator()
    private val anrs = TerminalAnrsConfigurator()
    private val restarts = ForceRestartsConfigurator()

    /**
     * Returns master effectiveEnabled, JVM enabled, ANR effectiveEnabled and force-restart
     * enabled, in that order; the runtime pairs become host flags.
     */
    private fun resolveAll(remote: String?, vararg runtime: Pair<String, Boolean>): List<Boolean> {
        listOf(master, jvm, anrs, restarts).forEach { it.resolve(config(remote, *runtime)) }
        return listOf(master.current.effectiveEnabled, jvm.current.enabled, anrs.current.effectiveEnabled, restarts.current.enabled)
    }

    @Test
    fun `absent remote config keeps each ceiling, a missing section resets it, runtime flags cap it`() {
        // With nothing resolved before and no remote config, crashes, JVM crashes and ANRs are on
        // and force restarts are off.
        assertEquals(listOf(true, true, true, false), resolveAll(null))
        val inverted = """{"crashes":{"enabled":false,"fatal":{"enabled":false},"fatal_anrs":{"enabled":false},
            "force_restarts":{"enabled":true}}}"""
        assertEquals(listOf(false, false, false, true), resolveAll(inverted))
        // A null remote config keeps the inverted values from the previous resolve rather than
        // going back to the defaults.
        assertEquals(listOf(false, false, false, true), resolveAll(null))
        // A remote config without a crashes section does reset all four to their defaults.
        assertEquals(listOf(true, true, true, false), resolveAll("{}"))
        assertEquals(listOf(true, true, true, true), resolveAll("""{"crashes":{"force_restarts":{"enabled":true}}}"""))
        val hostOff = listOf("crashes_host_enabled", "jvm_crashes_host_enabled", "terminal_anrs_host_enabled", "force_restarts_host_enabled")
            .map { it to false }.toTypedArray()
        // Each host flag set to false caps its configurator to off, even though the kept remote
        // values would allow it.
        assertEquals(listOf(false, false, false, false), resolveAll(null, *hostOff))
    }

    @Test
    fun `force-restart window falls back when missing or not positive and is capped for microseconds`() {
        fun window(json: String): Long {
            restarts.resolve(config("""{"crashes":{"force_restarts":$json}}"""))
            return restarts.current.windowMillis
        }
        assertEquals(30_000L, ForceRestartsConfigurator().current.windowMillis)
        assertEquals(1_234L, window("""{"window":1234}"""))
        assertEquals(30_000L, window("{}"))
        assertEquals(30_000L, window("""{"window":0}"""))
        // The cap keeps a later multiplication by 1_000 within Long range: (Long.MAX_VALUE /
        // 1_000) * 1_000 is at most Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE / 1_000, window("""{"window":${Long.MAX_VALUE}}"""))
    }
}
