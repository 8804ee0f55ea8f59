/*
 * Stand-in for the SDK core (not part of this plug-in): what the core hands a postmortem agent
 * about the previous process on the next launch, and what it takes back.
 */
package ai.belmetor.core.postmortem

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.ResolvedConfig
import java.io.InputStream

interface TraceSource {
    fun open(): InputStream?

    val knownLength: Long get() = UNKNOWN_LENGTH

    companion object {
        const val UNKNOWN_LENGTH = -1L
    }
}

class PostmortemInput(
    val lastSeenConfig: ResolvedConfig?,
    val processLedger: ProcessLedger?,
    val currentProcess: CurrentProcessInfo?,
)

/** The previous process as the core recorded it; times in epoch microseconds. */
class ProcessLedger(
    val pid: Int,
    val sinceTimestamp: Long,
    val foregroundTransitions: ForegroundTransitions? = null,
)

class ForegroundTransitions(
    val enteredForegroundAt: Long?,
    val leftForegroundAt: Long?,
)

class CurrentProcessInfo(
    val importance: Int,
    val startEpochMicros: Long,
)

class PostmortemResult(
    val attributedToProcess: Event?,
    val unattributed: List<Event>,
) {
    companion object {
        val EMPTY = PostmortemResult(null, emptyList())
    }
}

interface ProcessPostmortemAgent {
    fun detect(input: PostmortemInput): PostmortemResult

    fun cleanup(handedOff: Set<EventId>)
}
