/*
 * Checks JvmCrashDetector against a reader that returns four JVM tombstones out of order. The
 * newest tombstone strictly after the ledger boundary is attributed and all others are
 * unattributed, and a closed host gate or a missing ledger gives an empty result.
 */
package ai.belmetor.crashv2.jvm

import ai.belmetor.core.client.EventId
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.crashv2.config
import ai.belmetor.crashv2.postmortem.CrashType
import ai.belmetor.crashv2.postmortem.Tombstone
import ai.belmetor.crashv2.postmortem.TombstonesReader
import ai.belmetor.crashv2.quietLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JvmCrashDetectorTest {
    private val reader = object : TombstonesReader {
        // Times come unsorted, and the id is made deterministically from each time; delete does
        // nothing, so detection can run repeatedly on the same list.
        override fun readAll() = listOf(100L, 300L, 150L, 200L).map { Tombstone(EventId.deterministic(it, 1), it, CrashType.JVM, null) }

        override fun delete(handedOff: Set<EventId>) = Unit
    }

    @Test
    fun `the latest crash strictly after the boundary is attributed, the rest staged`() {
        val detector = JvmCrashDetector(reader, quietLogger)

        val result = detector.detect(PostmortemInput(null, ProcessLedger(1, 100), null))

        assertEquals(300L, result.attributedToProcess!!.occurredAt)
        // 100 equals the boundary, so it does not count as after it. The unattributed list gives
        // the later tombstones in reader order (150, 200) before the one at or before the boundary
        // (100).
        assertEquals(listOf(150L, 200L, 100L), result.unattributed.map { it.occurredAt })
        // With the boundary at 300, no tombstone is strictly after it, so nothing is attributed.
        assertNull(detector.detect(PostmortemInput(null, ProcessLedger(1, 300), null)).attributedToProcess)
    }

    @Test
    fun `a closed gate or a missing ledger claims nothing`() {
        val off = config(null, "jvm_crashes_host_enabled" to false)

        // Both a disabled host flag and a null ledger are expected to produce no events at all.
        listOf(PostmortemInput(off, ProcessLedger(1, 0), null), PostmortemInput(null, null, null)).forEach {
            val result = JvmCrashDetector(reader, quietLogger).detect(it)
            assertNull(result.attributedToProcess)
            assertTrue(result.unattributed.isEmpty())
        }
    }
}
