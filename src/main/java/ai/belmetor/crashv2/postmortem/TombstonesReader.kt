/*
 * Read side of the vault: list tombstones, then delete handed-off ones by event id.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

internal interface TombstonesReader {
    fun readAll(): List<Tombstone>

    fun delete(handedOff: Set<EventId>)
}
