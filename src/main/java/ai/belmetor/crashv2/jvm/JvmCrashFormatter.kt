/*
 * Writes a JVM crash dump as UTF-8 text: a preamble naming the pid, time and crashed thread, then
 * the throwable with its cause and suppressed chains, then every snapshotted thread ordered by
 * tid, then a closing trailer. All sections go through one BufferedWriter that format creates and
 * flushes. Messages and names are escaped so each field stays on one line. The output stream is
 * never closed here, so it stays with the caller.
 */
package ai.belmetor.crashv2.jvm

import android.os.Build
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Renders a [Throwable], a thread snapshot, and the optional main thread into a
 * text crash dump.
 */
internal class JvmCrashFormatter {

    fun format(
        out: OutputStream,
        throwable: Throwable,
        threads: Map<Thread, Array<StackTraceElement>>,
        crashingThread: Thread,
        mainThread: Thread?,
        pid: Int,
        occurredAtMicros: Long,
    ) {
        val writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8))
        writer.appendPreamble(crashingThread, pid, occurredAtMicros)
        writer.appendLine()
        writer.appendThrowable(throwable)
        writer.appendLine()
        writer.appendThreads(threads, crashingThread, mainThread)
        writer.appendTrailer(pid)
        // Needed because the writer buffers; without it the tail of the dump may never reach out.
        writer.flush()
    }

    private fun Writer.appendPreamble(crashingThread: Thread, pid: Int, occurredAtMicros: Long) {
        appendLine("----- pid $pid at $occurredAtMicros -----")
        appendLine("Dump version: $DUMP_VERSION")
        appendLine("Crash type: JVM unhandled exception")
        appendLine("Crashed thread: \"${crashingThread.name.quote()}\" tid=${crashingThread.tid}")
    }

    private fun Writer.appendTrailer(pid: Int) = appendLine("----- end $pid -----")

    private fun Writer.appendThrowable(root: Throwable) {
        // One identity set is shared by the whole cause and suppressed graph, so
        // cycles (e1.cause=e2, e2.cause=e1) are reported instead of looping.
        appendChain(
            firstThrowable = root,
            firstCaption = "",
            indent = "",
            seen = Collections.newSetFromMap(IdentityHashMap()),
        )
    }

    private fun Writer.appendChain(
        firstThrowable: Throwable,
        firstCaption: String,
        indent: String,
        seen: MutableSet<Throwable>,
    ) {
        // Walks the cause chain in a loop and recurses only into suppressed lists; for example, A
        // with suppressed S and cause B prints A and its frames, then a tab-indented Suppressed: S
        // block, then Caused by: B at A's indent.
        var throwable: Throwable? = firstThrowable
        var caption = firstCaption
        while (throwable != null) {
            // seen compares by identity, so a throwable met a second time, through a cause or a
            // suppressed list, ends this chain with a marker instead of its frames.
            if (!seen.add(throwable)) {
                appendLine("$indent${caption}[CIRCULAR REFERENCE: ${descriptor(throwable)}]")
                return
            }
            appendLine("$indent$caption${descriptor(throwable)}")
            for (frame in throwable.stackTrace) appendLine("$indent\tat $frame")
            for (suppressed in throwable.suppressed) {
                appendChain(suppressed, "Suppressed: ", "$indent\t", seen)
            }
            caption = "Caused by: "
            throwable = throwable.cause
        }
    }

    /**
     * A null message yields only the class name, with no trailing colon.
     */
    private fun descriptor(t: Throwable): String {
        val name = t.javaClass.name
        val message = t.message ?: return name
        return "$name: ${message.escapeField()}"
    }

    private fun Writer.appendThreads(
        threads: Map<Thread, Array<StackTraceElement>>,
        crashingThread: Thread,
        mainThread: Thread?,
    ) {
        appendLine("DALVIK THREADS (${threads.size}):")
        // Sorting by tid makes the order independent of the map's iteration order.
        for ((thread, trace) in threads.entries.sortedBy { it.key.tid }) {
            writeThread(thread, trace, crashingThread, mainThread)
        }
    }

    private fun Writer.writeThread(
        thread: Thread,
        trace: Array<StackTraceElement>,
        crashingThread: Thread,
        mainThread: Thread?,
    ) {
        val daemon = if (thread.isDaemon) "daemon " else ""
        appendLine(
            "\"${thread.name.quote()}\" ${daemon}prio=${thread.priority} tid=${thread.tid} ${thread.state}",
        )
        // Both flags compare by identity; a null mainThread makes main=false for every thread.
        appendLine(
            "  | ${thread.groupMeta()} daemon=${thread.isDaemon} " +
                "main=${thread === mainThread} crashed=${thread === crashingThread}",
        )
        if (trace.isEmpty()) {
            appendLine("  (no managed stack frames)")
        } else {
            for (frame in trace) appendLine("  at $frame")
        }
    }

    private fun Thread.groupMeta(): String {
        // Thread.getThreadGroup returns null once a thread has terminated, and that case prints
        // group=(none).
        val group = threadGroup ?: return "group=(none)"
        return "group=\"${group.name.quote()}\" maxPrio=${group.maxPriority} active=${group.activeCount()}"
    }

    // Escapes backslashes and line/tab control characters so each field stays on one line.
    private fun String.escapeField(): String = replace("\\", "\\\\")
        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    /**
     * Quotes are escaped after escapeField so the backslash added before each quote is not doubled
     * again; a"b becomes a\"b.
     */
    private fun String.quote(): String = escapeField().replace("\"", "\\\"")

    /**
     * Uses threadId() only where SDK_INT is at least 36, and the id property otherwise.
     */
    private val Thread.tid: Long get() = if (Build.VERSION.SDK_INT >= 36) threadId() else id

    private companion object {
        const val DUMP_VERSION = 1
    }
}
