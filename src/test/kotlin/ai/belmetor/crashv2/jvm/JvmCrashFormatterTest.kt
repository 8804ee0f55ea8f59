/*
 * Checks the text that JvmCrashFormatter writes for a crash. Throwable chains with causes,
 * suppressed exceptions and cycles print each throwable once, and messages are escaped to one
 * line. The thread section lists threads by id with escaped quoted names, main and crashed flags,
 * and "(none)" as the group of a thread that has finished. format writes into a byte buffer with
 * pid 7 and time 99, which appear in the header and end marker.
 */
package ai.belmetor.crashv2.jvm

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class JvmCrashFormatterTest {
    private fun format(throwable: Throwable, threads: Map<Thread, Array<StackTraceElement>>, crashing: Thread, main: Thread?) =
        ByteArrayOutputStream().also { JvmCrashFormatter().format(it, throwable, threads, crashing, main, 7, 99) }.toString()

    @Test
    fun `causes, suppressed and circular chains print once each, with fields escaped to one line`() {
        // The message holds a newline, a tab, a backslash and quotes, to check which of them are
        // escaped.
        val root = RuntimeException("line1\nline2\t\\ \"q\"")
        val cause = IOException("cause")
        val suppressed = IllegalStateException()
        root.initCause(cause)
        // Makes a cycle: root's cause is cause, and cause's cause is root. The suppressed
        // exception in turn has cause as its suppressed.
        cause.initCause(root)
        root.addSuppressed(suppressed)
        suppressed.addSuppressed(cause)
        // Stacks are emptied so that the only frame in the dump belongs to root.
        listOf(root, cause, suppressed).forEach { it.stackTrace = emptyArray() }
        root.stackTrace = arrayOf(StackTraceElement("app.Main", "run", "Main.kt", 3))

        val dump = format(root, emptyMap(), Thread.currentThread(), null)

        // Newline, tab and backslash are escaped, and quotes are left as they are. Suppressed is
        // printed before Caused by and nested one tab deeper. The second time a throwable is met,
        // it is printed as a CIRCULAR REFERENCE line.
        val expected = """
            java.lang.RuntimeException: line1\nline2\t\\ "q"
            	at app.Main.run(Main.kt:3)
            	Suppressed: java.lang.IllegalStateException
            		Suppressed: java.io.IOException: cause
            		Caused by: [CIRCULAR REFERENCE: java.lang.RuntimeException: line1\nline2\t\\ "q"]
            Caused by: [CIRCULAR REFERENCE: java.io.IOException: cause]
        """.trimIndent()
        assertTrue(dump, dump.contains(expected))
    }

    @Test
    fun `threads print by id with quoted names and main and crashed flags, a finished one without group`() {
        // Started and joined, so the thread has finished and is printed with group=(none).
        val finished = Thread {}.apply { start(); join() }
        // Never started, so it prints as NEW; its quote and newline are escaped inside the quoted
        // name.
        val worker = Thread({}, "we\"ird\nname")

        val dump = format(
            RuntimeException(),
            mapOf(worker to emptyArray(), finished to arrayOf(StackTraceElement("app.W", "go", "W.kt", 9))),
            crashing = worker,
            main = finished,
        )

        assertTrue(dump, dump.startsWith("----- pid 7 at 99 -----\n"))
        assertTrue(dump, dump.contains("Crashed thread: \"we\\\"ird\\nname\" tid=${worker.id}"))
        assertTrue(dump, dump.contains("DALVIK THREADS (2):"))
        val finishedAt = dump.indexOf("  | group=(none) daemon=false main=true crashed=false\n  at app.W.go(W.kt:9)")
        val workerAt = dump.indexOf("\"we\\\"ird\\nname\" prio=5 tid=${worker.id} NEW")
        // The finished thread was created first, so it has the smaller id and must come before the
        // worker.
        assertTrue(dump, finishedAt in 0 until workerAt)
        // The worker has an empty stack, so it prints "(no managed stack frames)"; the dump ends
        // right after it with the end marker for pid 7.
        assertTrue(dump, dump.contains("main=false crashed=true\n  (no managed stack frames)\n----- end 7 -----\n"))
    }
}
