/*
 * Contract for fetching OS exit-info records since a given timestamp.
 */
package ai.belmetor.crashv2.postmortem

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface OSExitInfoExtractor {
    fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord>
}
