/*
 * Stand-in for the SDK core (not part of this plug-in): the clock plug-ins read, in epoch
 * microseconds.
 */
package ai.belmetor.core.platform

import java.time.Instant

fun interface Clock {
    fun getMicroTime(): Long
}

class WallClock : Clock {
    override fun getMicroTime(): Long = Instant.now().let { it.epochSecond * 1_000_000L + it.nano / 1_000 }
}
