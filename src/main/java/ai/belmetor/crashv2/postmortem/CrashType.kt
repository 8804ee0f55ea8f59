/*
 * Lists the crash types that an artifact filename can carry, each paired with the token written
 * between the id and the .txt suffix.
 */
package ai.belmetor.crashv2.postmortem

/**
 * Types of crash artifacts.
 *
 * The owner of the marker token format used in `<24-hex-id>.<marker>.txt` artifacts:
 *  - [JVM]: a Java/Kotlin exception, stored as a `<24-hex-id>.jvm.txt` artifact.
 */
internal enum class CrashType(
    /** Artifact filename token; round-trips through [fromMarker]. */
    val marker: String,
) {
    JVM("jvm"),
    ;

    /**
     * The lookup is an exact, case-sensitive linear search, so an empty or unknown token throws;
     * any new constant needs a unique token, because firstOrNull returns the first match.
     */
    companion object {
        /**
         * Reverse of [marker].
         *
         * @throws IllegalArgumentException if [marker] matches no known type.
         */
        fun fromMarker(marker: String): CrashType =
            requireNotNull(CrashType.values().firstOrNull { it.marker == marker }) {
                "Unknown crash type marker: $marker"
            }
    }
}
