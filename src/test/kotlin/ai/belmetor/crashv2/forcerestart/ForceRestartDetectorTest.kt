/*
 * Checks when ForceRestartDetector attributes a user-requested exit as a force restart. The exit
 * has to be of the ledger pid and happen in the foreground, or within a grace period after leaving
 * it, and the relaunch has to be a foreground start after the exit and within the 2 ms window.
 * detects runs one detection with given records, transitions and current process info. Diagnostics
 * are shared across calls, so reports add up over a test.
 */
package ai.belmetor.crashv2.forcerestart

import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import ai.belmetor.core.postmortem.CurrentProcessInfo
import ai.belmetor.core.postmortem.ForegroundTransitions
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.crashv2.config
import ai.belmetor.crashv2.exit
import ai.belmetor.crashv2.extractorOf
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import ai.belmetor.crashv2.quietLogger
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForceRestartDetectorTest {
    private val diagnostics = MemoryDiagnosticsRecorder()

    /**
     * Returns true only when an event was attributed to the process; the ledger boundary is 0, so
     * every exit counts as after it.
     */
    private fun detects(
        vararg records: OSExitInfoRecord,
        transitions: ForegroundTransitions? = null,
        current: CurrentProcessInfo? = CurrentProcessInfo(IMPORTANCE_FOREGROUND, EXIT + 1),
    ): Boolean = ForceRestartDetector(extractorOf(*records), quietLogger, diagnostics)
        .detect(PostmortemInput(config("""{"crashes":{"force_restarts":{"enabled":true,"window":2}}}"""), ProcessLedger(PID, 0, transitions), current))
        .attributedToProcess != null

    /**
     * An exit of the ledger pid at EXIT with cached importance, which does not count as foreground
     * on its own.
     */
    private fun background() = exit(REASON_USER_REQUESTED, PID, EXIT, IMPORTANCE_CACHED)

    @Test
    fun `the exit must be in the foreground or within the grace after leaving it`() {
        assertTrue(detects(exit(REASON_USER_REQUESTED, PID, EXIT, IMPORTANCE_FOREGROUND_SERVICE)))
        assertFalse(detects(background()))
        // Having entered the foreground and never left counts as foreground at the exit.
        assertTrue(detects(background(), transitions = ForegroundTransitions(enteredForegroundAt = 5, leftForegroundAt = null)))
        // The grace is inclusive: leaving the foreground exactly GRACE before the exit still
        // counts, and leaving one unit earlier does not.
        assertTrue(detects(background(), transitions = ForegroundTransitions(5, EXIT - GRACE)))
        assertFalse(detects(background(), transitions = ForegroundTransitions(5, EXIT - GRACE - 1)))
        assertFalse(detects(background(), transitions = ForegroundTransitions(0, EXIT + 1)))
        // A foreground exit of another pid does not make up for the ledger pid's background exit.
        assertFalse(detects(exit(REASON_USER_REQUESTED, PID + 1, EXIT), exit(REASON_USER_REQUESTED, PID, EXIT - 1, IMPORTANCE_CACHED)))
    }

    @Test
    fun `the relaunch must be a foreground start after the exit and within the window`() {
        val record = exit(REASON_USER_REQUESTED, PID, EXIT)
        // The window of 2 becomes 2_000 here: a start 2_000 after the exit is inside it and 2_001
        // is not. A start at the exit time itself, or a start that is not in the foreground, is
        // rejected.
        assertTrue(detects(record, current = CurrentProcessInfo(IMPORTANCE_FOREGROUND, EXIT + 2_000)))
        assertFalse(detects(record, current = CurrentProcessInfo(IMPORTANCE_FOREGROUND, EXIT + 2_001)))
        assertFalse(detects(record, current = CurrentProcessInfo(IMPORTANCE_FOREGROUND, EXIT)))
        assertFalse(detects(record, current = CurrentProcessInfo(IMPORTANCE_CACHED, EXIT + 1)))
        // None of the rejections so far produced a report; missing current process info is the one
        // case that produces a single "detect" report.
        assertTrue(diagnostics.reports.isEmpty())
        assertFalse(detects(record, current = null))
        assertEquals("detect", diagnostics.reports.single().operation)
    }

    private companion object {
        const val PID = 77
        const val EXIT = 100_000_000L
        const val GRACE = 20_000_000L
    }
}
