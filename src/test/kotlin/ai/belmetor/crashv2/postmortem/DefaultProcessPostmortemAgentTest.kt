/*
 * Checks how DefaultProcessPostmortemAgent merges fake detectors' findings into one
 * PostmortemResult: which event is attributed, the order of the rest, and how a closed gate, a
 * missing ledger or a throwing detector are handled. Each test builds agents over Detector fakes
 * and reads the shared MemoryDiagnosticsRecorder afterwards.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.Event
import ai.belmetor.core.client.EventId
import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.PostmortemResult
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.crashv2.anr.TerminalAnrEvent
import ai.belmetor.crashv2.config
import ai.belmetor.crashv2.forcerestart.ForceRestartEvent
import ai.belmetor.crashv2.jvm.JvmCrashEvent
import ai.belmetor.crashv2.quietLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultProcessPostmortemAgentTest {
    private val diagnostics = MemoryDiagnosticsRecorder()
    private val ledger = ProcessLedger(9, 0)

    /**
     * Returns the same events on every detect, counting the calls and recording each cleanup set
     * in order.
     */
    private class Detector(private val attributed: Event?, private vararg val unattributed: Event) : StagingTerminalDetector {
        var detects = 0
        val cleanups = mutableListOf<Set<EventId>>()

        override fun detect(input: PostmortemInput): DetectionResult {
            detects++
            return DetectionResult(attributed, unattributed.toList())
        }

        override fun cleanup(handedOff: Set<EventId>) {
            cleanups += handedOff
        }
    }

    /**
     * The second id number differs per type, so events of different types at the same time get
     * distinct ids; jvm(200) called twice gives equal ids, 00000000000000c8 followed by 00000001.
     */
    private fun jvm(at: Long) = JvmCrashEvent(EventId.deterministic(at, 1), at, null)

    private fun anr(at: Long) = TerminalAnrEvent(EventId.deterministic(at, 2), at, null, false) { null }

    private fun restart(at: Long) = ForceRestartEvent(EventId.deterministic(at, 3), at, 1)

    private fun agent(vararg detectors: TerminalEventDetector, logger: ILogger = quietLogger) =
        DefaultProcessPostmortemAgent(detectors.toList(), logger, diagnostics)

    private fun PostmortemResult.all() = listOfNotNull(attributedToProcess) + unattributed

    @Test
    fun `type precedence beats time, later time wins within a type, an exact tie keeps detector order`() {
        val early = jvm(100)
        val late = jvm(200)
        val tied = jvm(200)
        val staged = anr(50)

        // Candidates in detector order are restart 900, ANR 800, then JVM 100, 200 and 200. JVM
        // outranks the later restart and ANR, the later JVM event wins, and the earlier detector
        // wins the tie at 200.
        val result = agent(Detector(restart(900)), Detector(anr(800), staged), Detector(early), Detector(late), Detector(tied))
            .detect(PostmortemInput(null, ledger, null))

        assertSame(late, result.attributedToProcess)
        // Staged events come first, then the losing candidates in detector order.
        assertEquals(listOf(staged.occurredAt, 900L, 800L, 100L, 200L), result.unattributed.map { it.occurredAt })
        // late and tied have equal ids, so only identity shows which one lost.
        assertSame(tied, result.unattributed.last())
    }

    @Test
    fun `a closed master gate drains staging without detecting, a missing ledger or bad pid finds nothing`() {
        val detector = Detector(jvm(1))

        // With crashes.enabled false, nothing is detected, but cleanup runs once with an empty
        // set.
        assertTrue(agent(detector).detect(PostmortemInput(config("""{"crashes":{"enabled":false}}"""), ledger, null)).all().isEmpty())
        assertEquals(listOf(emptySet<EventId>()), detector.cleanups)

        val open = agent(detector)
        assertTrue(open.detect(PostmortemInput(null, null, null)).all().isEmpty())
        assertTrue(open.detect(PostmortemInput(null, ProcessLedger(0, 0), null)).all().isEmpty())
        assertEquals(0, detector.detects)
        assertEquals(1, detector.cleanups.size)
        // Across all three detect calls, exactly one report is filed: operation detect, priority
        // 1.
        assertEquals(listOf("detect" to 1), diagnostics.reports.map { it.operation to it.priority })
    }

    @Test
    fun `a failing detector is logged, reported and finds nothing, a failing cleanup stops no other`() {
        val failing = object : StagingTerminalDetector {
            override fun detect(input: PostmortemInput): DetectionResult = throw IllegalStateException("detector broke")

            override fun cleanup(handedOff: Set<EventId>) = throw IllegalStateException("cleanup broke")
        }
        val healthy = Detector(anr(5))
        val logged = mutableListOf<String>()

        val agent = agent(failing, healthy, logger = { _, _, _, message, _ -> logged += message })
        // The throwing detector adds nothing, so the healthy ANR at 5 is attributed.
        assertEquals(5L, agent.detect(PostmortemInput(null, ledger, null)).attributedToProcess!!.occurredAt)
        agent.cleanup(setOf(EventId.deterministic(5L, 2)))

        assertTrue(logged.toString(), logged.any { it.contains("failed") })
        assertEquals(listOf("detect", "cleanup"), diagnostics.reports.map { it.operation })
        // The healthy detector still gets the handed-off set after the failing one threw.
        assertEquals(listOf(setOf(EventId.deterministic(5L, 2))), healthy.cleanups)
    }
}
