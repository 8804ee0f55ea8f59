/*
 * Runs each job end to end the way the SDK core wires the plug-in: the real binder, a clock that
 * reads the mutable now field, and Robolectric's shadow ActivityManager for OS exit records.
 * crashAt moves the clock and hands an exception straight to the binder, so every tombstone gets a
 * chosen time. detect builds a fresh postmortem agent for each call, with a default ledger for PID
 * whose boundary is 500. Times from crashAt and occurredAt share one scale, while exit records are
 * given in milliseconds: an exit at 3 ms comes back with occurredAt 3_000.
 */
package ai.belmetor.crashv2

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.client.EventType
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.postmortem.CurrentProcessInfo
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.runtime.DefaultUncaughtExceptionBinder
import ai.belmetor.core.runtime.PluginServices
import ai.belmetor.core.sdklogger.AndroidLogger
import ai.belmetor.crashv2.postmortem.DefaultProcessPostmortemAgent
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.io.IOException

/** One test a job of JOBS.md, joined as the SDK core joins the plug-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val baseDir = File(context.filesDir, "sdk")
    private val tombstones = File(baseDir, "crashes/tombstones")
    private val logger = AndroidLogger()
    private val diagnostics = MemoryDiagnosticsRecorder()
    private val binder = DefaultUncaughtExceptionBinder()
    /**
     * Read by the Clock lambda on every call, so whatever crashAt stores here becomes the time
     * written into the next tombstone.
     */
    private var now = 1_000L
    private val services = PluginServices(Clock { now }, logger, diagnostics, binder, baseDir)

    init {
        // The process pid is fixed before any test runs, so tombstones written here carry PID,
        // which is the pid the ledgers name.
        ShadowProcess.setPid(PID)
    }

    /**
     * Calls the binder's handler directly on the test thread, so no thread has to die and the
     * binder does not have to be installed as the default handler.
     */
    private fun crashAt(micros: Long, message: String = "boom") {
        now = micros
        binder.uncaughtException(Thread.currentThread(), IllegalStateException(message))
    }

    /**
     * Counts 0 when the tombstones folder is missing, because list() then returns null.
     */
    private fun tombstoneCount() = tombstones.list()?.size ?: 0

    private fun addExit(reason: Int, pid: Int, millis: Long) = shadowOf(context.getSystemService(ActivityManager::class.java))
        .addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setPid(pid).setTimestamp(millis)
                .setImportance(IMPORTANCE_FOREGROUND).setDescription("exit of $pid")
                .setTraceInputStream("trace of $pid".byteInputStream()).build(),
        )

    /**
     * Each argument can be overridden; the shadow exit records and the tombstones on disk are
     * shared by every call in a test.
     */
    private fun detect(
        config: ResolvedConfig = config(),
        ledger: ProcessLedger? = ProcessLedger(PID, 500),
        current: CurrentProcessInfo? = null,
    ): PostmortemResult = DefaultProcessPostmortemAgent.create(context, baseDir, logger, diagnostics)
        .detect(PostmortemInput(config, ledger, current))

    @Test
    fun `job 1 - an uncaught exception on any thread leaves one JVM tombstone`() {
        // The plug-in starts before the binder is installed as the default handler, and the crash
        // on the worker thread still reaches the plug-in.
        CrashesPlugin.create(services).start(config())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        binder.install()
        try {
            val error = IllegalStateException("boom", IOException("disk")).apply { addSuppressed(RuntimeException("undo")) }
            Thread({ throw error }, "worker").apply { start(); join() }
        } finally {
            // Puts the previous default handler back, so later tests are not handled by this
            // binder.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val file = tombstones.listFiles()!!.single()
        // Tombstone names are 24 lowercase hex characters followed by ".jvm.txt".
        assertTrue(file.name, file.name.matches(Regex("[0-9a-f]{24}\\.jvm\\.txt")))
        val dump = file.readText()
        // The dump is expected to hold a header with the pid and the clock time, the crashed
        // thread, the exception with its suppressed exception and its cause, a thread section with
        // the crashed flag, and an end marker.
        listOf(
            "----- pid $PID at 1000 -----", "Crashed thread: \"worker\"", "java.lang.IllegalStateException: boom",
            "\tSuppressed: java.lang.RuntimeException: undo", "Caused by: java.io.IOException: disk",
            "DALVIK THREADS (", "crashed=true", "----- end $PID -----",
        ).forEach { assertTrue(it, dump.contains(it)) }
    }

    @Test
    fun `job 2 - config turns capture off and on`() {
        val plugin = CrashesPlugin.create(services)
        plugin.start(config())
        // The remote config turns capture off, so the crash at 2_000 writes nothing and no folder
        // is created.
        plugin.reconfigure(config("""{"crashes":{"enabled":false}}"""))
        crashAt(2_000)
        assertFalse(tombstones.exists())

        plugin.reconfigure(config("""{"crashes":{"enabled":true}}"""))
        crashAt(3_000)
        assertEquals(1, tombstoneCount())

        // The JVM host flag blocks the crash at 4_000, so the count stays at the one tombstone
        // from 3_000.
        plugin.reconfigure(config(null, "jvm_crashes_host_enabled" to false))
        crashAt(4_000)
        assertEquals(1, tombstoneCount())

        // Turning the master host flag off removes the tombstones folder itself, together with the
        // tombstone already in it.
        plugin.reconfigure(config(null, "crashes_host_enabled" to false))
        assertFalse(tombstones.exists())
        // With no remote config, the last remote values are kept (enabled), and with no host flags
        // the caps are gone, so capture resumes in a new folder.
        plugin.reconfigure(config())
        crashAt(5_000)
        assertEquals(1, tombstoneCount())

        plugin.shutdown()
        crashAt(6_000)
        // After shutdown, a crash writes nothing and the folder is gone.
        assertFalse(tombstones.exists())
    }

    @Test
    fun `job 3 - host overrides reach the plug-in and the ANR detector through the core`() {
        val plugin = CrashesPlugin.create(services)
        // The core is built around the plug-in, so the overrides set through PhoenixCrashSurface
        // reach the plug-in and also the config the core hands out.
        val core = BelmetorCoreSurface(config(), listOf(plugin))
        plugin.start(config())
        val surface = PhoenixCrashSurface(core)

        surface.setCrashReportingEnabled(false)
        crashAt(2_000)
        assertFalse(tombstones.exists())
        surface.setCrashReportingEnabled(true)
        crashAt(3_000)
        assertEquals(1, tombstoneCount())

        // The ANR at 10 ms lies after the ledger boundary of 500, so only the ANR override decides
        // whether it is reported.
        addExit(REASON_ANR, PID, 10)
        surface.setAnrsEnabled(false)
        assertEquals(listOf(EventType.CRASH_JVM), detect(core.control().config).types())
        surface.setAnrsEnabled(true)
        // types() lists the attributed event first, so the JVM crash holds attribution and the ANR
        // is unattributed.
        assertEquals(listOf(EventType.CRASH_JVM, EventType.CRASH_ANR), detect(core.control().config).types())
    }

    @Test
    fun `job 4 - next launch attributes the latest JVM crash and cleans up what was handed off`() {
        CrashesPlugin.create(services).start(config())
        // The crash at 400 comes before the ledger boundary of 500, so it must end up
        // unattributed; the crash at 900 comes after it and is attributed.
        crashAt(400, "before the ledger")
        crashAt(900, "previous process")
        // A leftover ".new" file stands for a write that never finished; it appears in neither
        // result list, and it is gone by the end.
        File(tombstones, "000000000000038400000001.jvm.txt.new").writeText("torn")
        val agent = DefaultProcessPostmortemAgent.create(context, baseDir, logger, diagnostics)

        val result = agent.detect(PostmortemInput(config(), ProcessLedger(PID, 500), null))

        val crash = result.attributedToProcess!!
        assertEquals(EventType.CRASH_JVM, crash.eventType)
        assertEquals(900L, crash.occurredAt)
        assertTrue(crash.input!!.open()!!.reader().readText().contains("IllegalStateException: previous process"))
        assertEquals(listOf(400L), result.unattributed.map { it.occurredAt })
        // Only the attributed id is handed to cleanup, so the tombstone of the crash at 400 is the
        // one file left, named by its id plus ".jvm.txt".
        agent.cleanup(setOf(crash.id))
        assertEquals(listOf(result.unattributed.single().id.value + ".jvm.txt"), tombstones.list()!!.toList())
    }

    @Test
    fun `job 5 - next launch reports terminal ANRs from the OS exit records`() {
        // An ANR of the ledger pid, an ANR of another pid and a user-requested exit; only the two
        // ANRs become events.
        addExit(REASON_ANR, PID, 3)
        addExit(REASON_ANR, OTHER_PID, 2)
        addExit(REASON_USER_REQUESTED, PID, 4)

        val result = detect()

        val anr = result.attributedToProcess!!
        assertEquals(3_000L, anr.occurredAt)
        assertEquals("exit of $PID", anr.json().getString("ANR_message"))
        assertEquals("v2", anr.json().getString("anr_version"))
        // The ledger pid's ANR is attributed and not early, while the other pid's ANR is
        // unattributed and flagged early_anr.
        assertFalse(anr.json().getBoolean("early_anr"))
        assertEquals("trace of $PID", anr.input!!.open()!!.reader().readText())
        val early = result.unattributed.single()
        assertEquals(EventType.CRASH_ANR, early.eventType)
        assertTrue(early.json().getBoolean("early_anr"))

        // Turning fatal_anrs off leaves no event at all, since there are no tombstones and force
        // restarts are off by default.
        assertEquals(0, detect(config("""{"crashes":{"fatal_anrs":{"enabled":false}}}""")).types().size)
    }

    @Test
    fun `job 6 - next launch reports a force restart`() {
        addExit(REASON_USER_REQUESTED, PID, 10)

        // The exit at 10 ms is 10_000 and the foreground relaunch is at 11_000, which is inside
        // the 2 ms window; the window is reported back as 2_000.
        val result = detect(
            config("""{"crashes":{"force_restarts":{"enabled":true,"window":2}}}"""),
            current = CurrentProcessInfo(IMPORTANCE_FOREGROUND, 11_000),
        )

        val restart = result.attributedToProcess!!
        assertEquals(EventType.CRASH_FORCE_RESTART, restart.eventType)
        assertEquals(10_000L, restart.occurredAt)
        assertEquals(2_000L, restart.json().getLong("force_restart_window"))
        assertTrue(result.unattributed.isEmpty())
    }

    @Test
    fun `job 7 - next launch merges the findings by precedence`() {
        CrashesPlugin.create(services).start(config())
        crashAt(900)
        addExit(REASON_ANR, PID, 5)
        addExit(REASON_USER_REQUESTED, PID, 6)
        // Force restarts have to be switched on explicitly, while the JVM crash and ANR sections
        // keep their default of on.
        val allOn = config("""{"crashes":{"force_restarts":{"enabled":true}}}""")
        val current = CurrentProcessInfo(IMPORTANCE_FOREGROUND, 7_000)

        // The JVM crash at 900, the ANR at 5_000 and the force restart (exit at 6_000, relaunch at
        // 7_000) all fall after the boundary of 500.
        val result = detect(allOn, current = current)

        assertEquals(EventType.CRASH_JVM, result.attributedToProcess!!.eventType)
        // The JVM crash takes attribution, and the other findings follow in ANR, then force
        // restart order.
        assertEquals(listOf(EventType.CRASH_ANR, EventType.CRASH_FORCE_RESTART), result.unattributed.map { it.eventType })
        assertEquals(
            EventType.CRASH_ANR,
            detect(config("""{"crashes":{"fatal":{"enabled":false},"force_restarts":{"enabled":true}}}"""), current = current)
                .attributedToProcess!!.eventType,
        )
        assertTrue(detect(config("""{"crashes":{"enabled":false}}""")).types().isEmpty())
        assertTrue(detect(allOn, ledger = null).types().isEmpty())
        // With the master switch off, with no ledger, or with a ledger pid of 0, nothing is
        // reported.
        assertTrue(detect(allOn, ledger = ProcessLedger(0, 500), current = current).types().isEmpty())
    }

    private fun PostmortemResult.types() = (listOfNotNull(attributedToProcess) + unattributed).map { it.eventType }

    private companion object {
        const val PID = 4242
        const val OTHER_PID = 4100
    }
}
