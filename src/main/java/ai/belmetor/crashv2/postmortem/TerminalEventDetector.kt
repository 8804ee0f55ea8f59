/*
 * Single-method contract: one PostmortemInput goes in and its findings come back as a
 * DetectionResult.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.postmortem.PostmortemInput

/**
 * Examines a PostmortemInput snapshot and returns the detected terminal Events.
 */
internal interface TerminalEventDetector {
    fun detect(input: PostmortemInput): DetectionResult
}
