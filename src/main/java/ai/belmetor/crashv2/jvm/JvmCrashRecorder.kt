/*
 * Records a JVM uncaught exception as a tombstone. The sink callback captures the wall-clock
 * microseconds and process ID, derives an event id from them, resolves the main thread, and then
 * passes the writer a lambda that runs the formatter over a full thread dump. Each input (pid,
 * thread dump, main thread) sits behind a small fun interface so it can be replaced, and the
 * defaults read Process, Thread and Looper. DefaultFactory fixes the clock and formatter, so a
 * fresh recorder can be built for whichever writer is supplied.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.EventId
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.runtime.UncaughtExceptionSink
import ai.belmetor.crashv2.postmortem.CrashType
import ai.belmetor.crashv2.postmortem.TombstonesWriter
import android.os.Looper
import android.os.Process

/**
 * Catches Java/Kotlin uncaught exceptions and writes a JVM-flavored tombstone.
 *
 * Stateless — no JNI, no pre-allocation. Body uses `runCatching` so that a
 * failure while recording never escapes.
 */
internal class JvmCrashRecorder(
    private val formatter: JvmCrashFormatter,
    private val clock: Clock,
    private val writer: TombstonesWriter,
    private val processIdProvider: ProcessIdProvider = DefaultProcessIdProvider(),
    private val threadDump: ThreadsDumpProvider = DefaultThreadsDumpProvider(),
    private val mainThreadProvider: MainThreadProvider = DefaultMainThreadProvider(),
) : UncaughtExceptionSink {
    /**
     * Resolves a main-thread reference at dispatch time. On Android this is
     * [Looper.getMainLooper]`.thread`, or null when there is no main looper.
     */
    fun interface MainThreadProvider {
        fun mainThread(): Thread?
    }

    /**
     * Builds [JvmCrashRecorder] with collaborators bound for one
     * lifecycle. The delegate holds the factory instead of the recorder
     * itself.
     */
    fun interface Factory {
        fun create(writer: TombstonesWriter): JvmCrashRecorder
    }

    /** Returns the process ID at dispatch time. */
    fun interface ProcessIdProvider {
        fun getProcessId(): Int
    }

    fun interface ThreadsDumpProvider {
        fun dump(): Map<Thread, Array<StackTraceElement>>
    }

    override fun onUncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        // runCatching discards both the Result and any failure, so nothing thrown while recording
        // propagates back to whoever invoked the sink.
        runCatching {
            // Post-mortem: capture state before anything else.
            val wallTimeMicros = clock.getMicroTime()
            val crashPid = processIdProvider.getProcessId()
            // The id is built from the same timestamp and pid that are later passed to the
            // formatter, so the tombstone's id and its recorded time and pid come from one
            // capture.
            val eventId = EventId.deterministic(wallTimeMicros, crashPid)
            val mainThread = mainThreadProvider.mainThread()
            // threadDump.dump() is evaluated inside the lambda, so the dump is taken when the
            // writer calls it, not before write is entered.
            writer.write(eventId, CrashType.JVM) { sink ->
                formatter.format(
                    out = sink,
                    throwable = throwable,
                    threads = threadDump.dump(),
                    crashingThread = thread,
                    mainThread = mainThread,
                    pid = crashPid,
                    occurredAtMicros = wallTimeMicros,
                )
            }
        }
    }

    internal class DefaultFactory(
        private val clock: Clock,
        private val formatter: JvmCrashFormatter,
    ) : Factory {
        override fun create(writer: TombstonesWriter): JvmCrashRecorder =
            JvmCrashRecorder(
                formatter = formatter,
                clock = clock,
                writer = writer,
            )
    }

    /**
     * The pid is read once, through the default argument at construction, and the same value is
     * returned on every call.
     */
    internal class DefaultProcessIdProvider(
        private val processId: Int = Process.myPid(),
    ) : ProcessIdProvider {
        override fun getProcessId(): Int = processId
    }

    internal class DefaultThreadsDumpProvider : ThreadsDumpProvider {
        override fun dump(): Map<Thread, Array<StackTraceElement>> = Thread.getAllStackTraces()
    }

    internal class DefaultMainThreadProvider : MainThreadProvider {
        /**
         * The safe call turns a missing main looper into a null mainThread instead of an
         * exception.
         */
        override fun mainThread(): Thread? = Looper.getMainLooper()?.thread
    }
}
