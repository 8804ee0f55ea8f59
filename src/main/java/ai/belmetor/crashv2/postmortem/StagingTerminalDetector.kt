/*
 * Adds a cleanup step to detection, taking the set of event ids already handed off.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

/**
 * A detector that also cleans up what it staged once the given events have been handed off.
 */
internal interface StagingTerminalDetector : TerminalEventDetector {
    fun cleanup(handedOff: Set<EventId>)
}
