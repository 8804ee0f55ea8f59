/*
 * Plays the SDK core's part once, through the plug-in's real classes, and prints what each job
 * gives. Run: mvn -q test -Dtest=CrashesExample
 */
package ai.belmetor.example

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.client.Event
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import ai.belmetor.core.platform.WallClock
import ai.belmetor.core.postmortem.CurrentProcessInfo
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.runtime.DefaultUncaughtExceptionBinder
import ai.belmetor.core.runtime.PluginServices
import ai.belmetor.core.sdklogger.AndroidLogger
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.crashv2.CrashesPlugin
import ai.belmetor.crashv2.PhoenixCrashSurface
import ai.belmetor.crashv2.postmortem.DefaultProcessPostmortemAgent
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashesExample {
    /**
     * Robolectric's application, so the files below live in its sandboxed files directory rather
     * than on a device.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same folder goes into PluginServices and into every DefaultProcessPostmortemAgent built
     * here, so the plug-ins and the agents work on one shared directory tree.
     */
    private val baseDir = File(context.filesDir, "belmetor")
    private val tombstones = File(baseDir, "crashes/tombstones")
    /**
     * The shadowed ActivityManager, through which addExit queues ApplicationExitInfo records for
     * the agents created afterwards.
     */
    private val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))

    @Test
    fun run() {
        println("1. Capture a JVM crash")
        // From here Process.myPid() gives 4242 under Robolectric, the same pid the ProcessLedger
        // in steps 3 and 5 names as the previous process.
        ShadowProcess.setPid(PREVIOUS_PID)
        val clock = WallClock()
        val logger = AndroidLogger()
        val diagnostics = MemoryDiagnosticsRecorder()
        // Installed before the plug-in starts; it keeps the handler that was default before it and
        // hands each exception to that handler after its bound sinks.
        val binder = DefaultUncaughtExceptionBinder().apply { install() }
        val services = PluginServices(clock, logger, diagnostics, binder, baseDir)
        val config = ResolvedConfig(JSONObject(BACKEND_CONFIG))
        // Taken in epoch microseconds before the plug-in is created, then reused as the ledger's
        // start time in steps 3 and 5 and, divided by 1_000, as the cutoff for the ANR timestamps.
        val sinceTimestamp = clock.getMicroTime()
        val plugin = CrashesPlugin.create(services)
        plugin.start(config)
        println("   started, tombstones under $tombstones")

        println("2. An uncaught exception on a worker thread")
        crashOnWorker("Payment screen failed")
        // orEmpty turns a missing folder (listFiles gives null) into an empty list, and single()
        // then throws unless exactly one file is there.
        val tombstone = tombstones.listFiles().orEmpty().single()
        println("   tombstone ${tombstone.name}:")
        tombstone.readLines().take(8).forEach { println("   | $it") }

        println("3. Next launch: JVM crash and ANRs")
        // Integer division truncates microseconds to milliseconds: 5_000_999 gives 5_000, so
        // cutoff + 1 ms (5_001_000 µs) always falls after sinceTimestamp.
        val cutoffMillis = sinceTimestamp / 1_000
        // The exit with the ledger's pid is the later of the two and carries a trace; the one for
        // OTHER_PID has an empty trace.
        addExit(ApplicationExitInfo.REASON_ANR, PREVIOUS_PID, cutoffMillis + 2, "Input dispatching timed out", "\"main\" tid=1 Blocked")
        addExit(ApplicationExitInfo.REASON_ANR, OTHER_PID, cutoffMillis + 1, "Broadcast of Intent timed out", "")
        val agent = DefaultProcessPostmortemAgent.create(context, baseDir, logger, diagnostics)
        val result = agent.detect(PostmortemInput(config, ProcessLedger(PREVIOUS_PID, sinceTimestamp), null))
        printResult(result)
        // Each safe call stops the chain at the first null: no attributed event, no input, or
        // open() giving null all print null; only the first line is read.
        println("   dump opened from the event: ${result.attributedToProcess?.input?.open()?.bufferedReader()?.readLine()}")
        // Every event the agent returned, attributed or not, is passed back by id as one set.
        agent.cleanup((listOfNotNull(result.attributedToProcess) + result.unattributed).map { it.id }.toSet())
        println("   after cleanup, tombstone present: ${tombstone.exists()}")

        println("4. Next launch: force restart")
        val exitMillis = System.currentTimeMillis() + 60_000
        addExit(ApplicationExitInfo.REASON_USER_REQUESTED, RESTARTED_PID, exitMillis, "user force-stopped", "")
        // The ledger starts 1_000 ms before the exit and the current process starts 3_000 ms after
        // it; both are multiplied by 1_000 because these classes take epoch microseconds.
        val restarted = DefaultProcessPostmortemAgent.create(context, baseDir, logger, diagnostics).detect(
            PostmortemInput(
                config,
                ProcessLedger(RESTARTED_PID, (exitMillis - 1_000) * 1_000),
                CurrentProcessInfo(IMPORTANCE_FOREGROUND, (exitMillis + 3_000) * 1_000),
            ),
        )
        printResult(restarted)

        println("5. Host overrides through PhoenixCrashSurface")
        plugin.shutdown()
        val relaunched = CrashesPlugin.create(services)
        // The core reconfigures the plug-ins in this list whenever a config mutator runs, so only
        // relaunched follows the surface's changes.
        val core = BelmetorCoreSurface(config, listOf(relaunched))
        relaunched.start(config)
        val surface = PhoenixCrashSurface(core)
        surface.setCrashReportingEnabled(false)
        crashOnWorker("crash while reporting is off")
        // list() gives null when the folder is missing, so null is printed then.
        println("   reporting off: tombstones ${tombstones.list()?.toList()}")
        surface.setCrashReportingEnabled(true)
        crashOnWorker("crash while reporting is on")
        println("   reporting on: tombstones ${tombstones.list()?.toList()}")
        surface.setAnrsEnabled(false)
        val withoutAnrs = DefaultProcessPostmortemAgent.create(context, baseDir, logger, diagnostics)
            .detect(PostmortemInput(core.control().config, ProcessLedger(PREVIOUS_PID, sinceTimestamp), null))
        println("   ANRs off: events ${(listOfNotNull(withoutAnrs.attributedToProcess) + withoutAnrs.unattributed).map { it.eventType }}")
        relaunched.shutdown()
        println("   shut down; tombstones folder present: ${tombstones.exists()}")
    }

    private fun crashOnWorker(message: String) {
        // join returns only after the thread has ended, and its uncaught exception has gone
        // through the default handler (the binder) before that, so the tombstone check that
        // follows sees the result.
        Thread({ throw IllegalStateException(message, RuntimeException("root cause")) }, "worker").apply {
            start()
            join()
        }
    }

    private fun addExit(reason: Int, pid: Int, timestampMillis: Long, description: String, trace: String) {
        // Every record gets foreground importance; the trace string becomes the record's trace
        // stream.
        activityManager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason)
                .setPid(pid)
                .setTimestamp(timestampMillis)
                .setImportance(IMPORTANCE_FOREGROUND)
                .setDescription(description)
                .setTraceInputStream(trace.byteInputStream())
                .build(),
        )
    }

    private fun printResult(result: PostmortemResult) {
        println("   attributed: ${result.attributedToProcess?.let(::describe)}")
        result.unattributed.forEach { println("   unattributed: ${describe(it)}") }
    }

    /**
     * A new writer for each event, because finish closes the object and may be called only once.
     */
    private fun describe(event: Event): String = "${event.eventType} " + JsonStreamWriter().also(event::serializeFields).finish()

    /**
     * The three pids differ so that only 4242 matches the ledger in steps 3 and 5, and 5151
     * matches the one in step 4.
     */
    private companion object {
        const val PREVIOUS_PID = 4242
        const val OTHER_PID = 4100
        const val RESTARTED_PID = 5151
        // Every feature is enabled in the backend JSON; force_restarts also carries a window of
        // 30000.
        const val BACKEND_CONFIG = """{"crashes": {"enabled": true, "fatal": {"enabled": true},
            "fatal_anrs": {"enabled": true}, "force_restarts": {"enabled": true, "window": 30000}}}"""
    }
}
