/*
 * Decorates an OSExitInfoExtractor without changing its lists; callers see exactly what the
 * delegate first returned.
 */
package ai.belmetor.crashv2.postmortem

/**
 * Memoizes the delegate's results per sinceTimestamp, so repeated
 * extractSince() calls with the same timestamp query the delegate only once.
 */
internal class MemoizingOSExitInfoExtractor(
    private val delegate: OSExitInfoExtractor,
) : OSExitInfoExtractor {
    /**
     * Entries are never evicted, so they live as long as this instance.
     */
    private val cache = HashMap<Long, List<OSExitInfoRecord>>()

    override fun extractSince(sinceTimestamp: Long): List<OSExitInfoRecord> {
        // If the delegate throws, nothing is stored and the next call asks again.
        return cache.getOrPut(sinceTimestamp) { delegate.extractSince(sinceTimestamp) }
    }
}
