/*
 * Maps between a crash artifact filename of the form <24-hex-id>.<marker>.txt and the id, crash
 * type and occurred-at time it encodes. The of function builds the name from an existing id, while
 * parse goes the other way: it splits the name with a regex and rebuilds the id from its leading
 * 16 and trailing 8 hex digits.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId

/**
 * Decodes an artifact filename into its identity. The filename IS the marker:
 *
 *  * **Marker token** (e.g. `jvm`): parsed as a [CrashType].
 *  * **ID** (24 hex): deterministic and re-derivable.
 *  * **Occurred-at** (first 16 hex, µs): recoverable from the filename alone.
 *
 * Reconstructing the [EventId] uses the deterministic derivation
 * `EventId.deterministic(occurredAt, firstFrameHash)`.
 *
 * This object decodes only the filename. The minimum contract is
 * type + id + occurred-at.
 */
internal class CrashMarker private constructor(
    val fileName: String,
    val eventId: EventId,
    val occurredAt: Long, // epoch micros
    val type: CrashType,
) {
    companion object {
        private const val HEX_RADIX = 16
        private const val OCCURRED_AT_HEX_LEN = 16
        private const val EVENT_ID_HEX_LEN = 24
        /**
         * Only lowercase hex is accepted for the id, and the marker may hold only lowercase
         * letters, digits and underscores, so a name such as 0000018F2A3B4C5D1A2B3C4D.jvm.txt is
         * rejected.
         */
        private val PATTERN = Regex("^([0-9a-f]{24})\\.([a-z0-9_]+)\\.txt$")

        /** First 16 hex = occurred-at, parsed as unsigned so a set sign bit does not throw. */
        private fun occurredAtOf(hex: String): Long =
            hex.substring(0, OCCURRED_AT_HEX_LEN).toULong(HEX_RADIX).toLong()

        /**
         * Builds the marker for a freshly-written [id] of [type]. The filename is
         * `<24-hex-id>.<marker>.txt`; the occurred-at is decoded from the id.
         */
        fun of(id: EventId, type: CrashType): CrashMarker =
            CrashMarker("${id.value}.${type.marker}.txt", id, occurredAtOf(id.value), type)

        /**
         * Parses a `<24-hex-id>.<marker>.txt` artifact filename. Recovers the id, the
         * occurred-at, AND the deterministic [eventId].
         */
        fun parse(fileName: String): CrashMarker {
            // A name that does not match makes parse throw IllegalArgumentException, so callers
            // scanning a directory must catch it to skip foreign files.
            val m = requireNotNull(PATTERN.matchEntire(fileName)) {
                "Not a crash-artifact filename (expected <24-hex>.<marker>.txt)"
            }
            // A well-formed name with an unknown token also throws, here from fromMarker, before
            // any id decoding runs.
            val type = CrashType.fromMarker(m.groupValues[2])
            val id = m.groupValues[1]
            // If the top hex digit is 8 or above, occurredAt comes out negative, because the
            // unsigned value wraps into a Long.
            val occurredAt = occurredAtOf(id)
            // Low 8 hex parsed as an unsigned 32-bit hash.
            val firstFrameHash = id.substring(OCCURRED_AT_HEX_LEN, EVENT_ID_HEX_LEN).toUInt(HEX_RADIX)
            // occurredAt is turned back into a ULong, so its 64 bits reach deterministic unchanged
            // even when the Long is negative.
            return CrashMarker(
                fileName = fileName,
                eventId = EventId.deterministic(occurredAt.toULong(), firstFrameHash),
                occurredAt = occurredAt,
                type = type,
            )
        }
    }
}
