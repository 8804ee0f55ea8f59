/*
 * Checks that CrashesPlugin hands start, reconfigure and shutdown to every delegate in list order,
 * that one delegate throwing stops none of the others, and that failures reach diagnostics. The
 * second test makes the tombstone writer fail to open and checks that the plug-in then starts no
 * delegate but still reaches them on the later lifecycle calls.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import ai.belmetor.crashv2.postmortem.TombstonesReader
import ai.belmetor.crashv2.postmortem.TombstonesVault
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class CrashesPluginTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val diagnostics = MemoryDiagnosticsRecorder()
    private val calls = mutableListOf<String>()

    /**
     * Records "name.call" before it throws, so a failing delegate still shows up in the call
     * order.
     */
    private inner class Delegate(private val name: String, private val fails: Boolean) : PluginDelegate {
        private fun call(what: String) {
            calls += "$name.$what"
            if (fails) throw IllegalStateException("$name broke")
        }

        override fun start(resolved: ResolvedConfig, tombstonesVault: TombstonesWriter) = call("start")

        override fun reconfigure(resolved: ResolvedConfig) = call("reconfigure")

        override fun shutdown() = call("shutdown")
    }

    /**
     * The failing delegate comes first, so if a throw stopped the loop, the healthy delegate's
     * calls would be missing from the list.
     */
    private fun plugin(factory: TombstonesVault.Factory? = null) = CrashesPlugin(
        listOf(Delegate("failing", fails = true), Delegate("healthy", fails = false)),
        quietLogger,
        diagnostics,
        folder.root,
        tombstonesVaultFactory = factory,
    )

    @Test
    fun `a failing delegate is reported and stops none of the others`() {
        val plugin = plugin()
        plugin.start(config())
        plugin.reconfigure(config())
        plugin.shutdown()

        assertEquals(
            listOf("start", "reconfigure", "shutdown").flatMap { listOf("failing.$it", "healthy.$it") },
            calls,
        )
        // One report per phase for the failing delegate: start is reported at priority 1,
        // reconfigure and shutdown at priority 0.
        assertEquals(listOf(1, 0, 0), diagnostics.reports.map { it.priority })
        // Only the start phase opens and ends a trace.
        assertEquals(listOf("phx-crashes-plugin-start"), diagnostics.endedTraces)
    }

    @Test
    fun `a failing writer open starts no delegate and is reported, later lifecycle calls stay safe`() {
        val plugin = plugin(object : TombstonesVault.Factory {
            override fun forRecovery(base: File): TombstonesReader = throw UnsupportedOperationException()

            override fun forWrite(base: File): TombstonesWriter = throw IOException("disk full")
        })
        plugin.start(config())
        plugin.reconfigure(config("""{"crashes":{"enabled":false}}"""))
        plugin.shutdown()

        // No start or reconfigure reaches a delegate. The disabling reconfigure and the final
        // shutdown together produce two rounds of shutdown calls.
        assertEquals(listOf("failing.shutdown", "healthy.shutdown", "failing.shutdown", "healthy.shutdown"), calls)
        // The IOException from forWrite is reported once, under the start operation at priority 1.
        assertEquals(listOf("start" to 1), diagnostics.reports.filter { it.throwable is IOException }.map { it.operation to it.priority })
    }
}
