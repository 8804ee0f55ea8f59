/*
 * Checks TerminalAnrDetector against a fixed list of exit records: which ANRs count after the
 * ledger boundary, which one is attributed to the ledger pid, and that the host flag stops all
 * detection. It also checks that MemoizingOSExitInfoExtractor asks the wrapped extractor only once
 * per cutoff and does not cache a failure.
 */
package ai.belmetor.crashv2.anr

import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.crashv2.config
import ai.belmetor.crashv2.exit
import ai.belmetor.crashv2.extractorOf
import ai.belmetor.crashv2.json
import ai.belmetor.crashv2.postmortem.MemoizingOSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.quietLogger
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalAnrDetectorTest {
    /**
     * A mix of ANRs for the ledger pid 5, another pid and pid 0, plus one crash exit that must not
     * count as an ANR.
     */
    private val records = extractorOf(
        exit(REASON_ANR, 5, 300),
        exit(REASON_ANR, 5, 200),
        exit(REASON_ANR, 6, 100),
        exit(REASON_ANR, 0, 400),
        exit(REASON_CRASH, 5, 150),
    )

    @Test
    fun `ANRs strictly after the cutoff count, the oldest of the ledger pid attributed`() {
        // With the boundary at 100, the ANR at 100 is excluded because it is not strictly after
        // the boundary; of pid 5's ANRs at 200 and 300, the oldest is attributed. The pid 0 ANR
        // and the crash exit are not in the result.
        val result = TerminalAnrDetector(records, quietLogger).detect(PostmortemInput(null, ProcessLedger(5, 100), null))

        assertEquals(200L, result.attributedToProcess!!.occurredAt)
        assertEquals(listOf(300L), result.unattributed.map { it.occurredAt })
        assertTrue(result.unattributed.single().json().getBoolean("early_anr"))
    }

    @Test
    fun `the host flag closes the gate`() {
        val result = TerminalAnrDetector(records, quietLogger)
            .detect(PostmortemInput(config(null, "terminal_anrs_host_enabled" to false), ProcessLedger(5, 0), null))

        assertNull(result.attributedToProcess)
        assertTrue(result.unattributed.isEmpty())
    }

    @Test
    fun `the shared extractor asks the OS once per cutoff and caches no failure`() {
        var calls = 0
        // The first call throws and every later call returns one ANR just after the cutoff, so the
        // number of calls shows how often the wrapped extractor was asked.
        val memoized = MemoizingOSExitInfoExtractor(object : OSExitInfoExtractor {
            override fun extractSince(sinceTimestamp: Long) =
                if (++calls == 1) throw IllegalStateException("binder died") else listOf(exit(REASON_ANR, 5, sinceTimestamp + 1))
        })

        // The failure is not cached, so the next call for the same cutoff asks again (second
        // call); the repeat after it gets the same list instance back, and a new cutoff asks a
        // third time.
        assertThrows(IllegalStateException::class.java) { memoized.extractSince(10) }
        val first = memoized.extractSince(10)
        assertTrue(first === memoized.extractSince(10))
        memoized.extractSince(20)
        assertEquals(3, calls)
    }
}
