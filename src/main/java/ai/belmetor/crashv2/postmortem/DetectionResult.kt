/*
 * Detector output: one optional event attributed to the process, plus unattributed events.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.Event

internal data class DetectionResult(
    val attributedToProcess: Event?,
    val unattributed: List<Event>,
)
