/*
 * Stand-in for the SDK core (not part of this plug-in): lets plug-ins bind sinks that see every
 * uncaught exception before the handler that was installed before the core's.
 */
package ai.belmetor.core.runtime

import java.util.concurrent.CopyOnWriteArrayList

fun interface UncaughtExceptionSink {
    fun onUncaughtException(thread: Thread, throwable: Throwable)
}

interface UncaughtExceptionBinder {
    fun bind(sink: UncaughtExceptionSink)

    fun unbind(sink: UncaughtExceptionSink)
}

/** Once [install]ed as the default handler, hands each uncaught exception to the bound sinks, then on. */
class DefaultUncaughtExceptionBinder : UncaughtExceptionBinder, Thread.UncaughtExceptionHandler {
    private val sinks = CopyOnWriteArrayList<UncaughtExceptionSink>()
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install() {
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun bind(sink: UncaughtExceptionSink) {
        sinks.addIfAbsent(sink)
    }

    override fun unbind(sink: UncaughtExceptionSink) {
        sinks.remove(sink)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        sinks.forEach { it.onUncaughtException(thread, throwable) }
        previous?.uncaughtException(thread, throwable)
    }
}
