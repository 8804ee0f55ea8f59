/*
 * Keeps crash tombstones as one file per event under crashes/tombstones in a base directory, with
 * each name built by CrashMarker from the event id and crash type. write goes through AtomicFile,
 * and readAll maps names back to Tombstones whose trace opens the file lazily. delete drops
 * handed-off files and any .txt.new files, and close removes the whole directory.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.TraceSource
import ai.belmetor.core.storage.AtomicFile
import ai.belmetor.crashv2.LOG_AREA
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

internal class DefaultTombstonesVault(
    @VaultMode
    mode: Int,
    base: File,
    private val diagnostics: DiagnosticsRecorder,
) : TombstonesVault {
    private val tombstonesDir = File(base, REL_PATH)

    init {
        // A RECOVERY instance never creates the directory; if it is absent, listFiles returns null
        // and readAll yields an empty list.
        if (mode == VaultMode.WRITE) tombstonesDir.mkdirs()
    }

    /**
     * Any thrown failure is reported under crashes/read-all and becomes an empty list, not a
     * partial one.
     */
    override fun readAll(): List<Tombstone> = runCatching {
        tombstonesDir.listFiles()
            ?.mapNotNull(::parse)
            .orEmpty()
    }
        .onFailure { diagnostics.reportException(it, LOG_AREA, "read-all") }
        .getOrDefault(emptyList())

    override fun write(
        id: EventId,
        type: CrashType,
        content: (OutputStream) -> Unit,
    ) {
        val marker = CrashMarker.of(id = id, type = type)
        AtomicFile(File(tombstonesDir, marker.fileName)).write(content)
    }

    override fun delete(handedOff: Set<EventId>) {
        tombstonesDir.listFiles()?.forEach { file ->
            runCatching { if (CrashMarker.parse(file.name).eventId in handedOff) file.delete() }
        }
        tombstonesDir.listFiles { _, name -> name.endsWith(".txt.new") }?.forEach { it.delete() }
    }

    override fun close() {
        tombstonesDir.deleteRecursively()
    }

    // Files whose names are not valid crash markers are skipped.
    private fun parse(file: File): Tombstone? = try {
        val marker = CrashMarker.parse(file.name)
        Tombstone(
            id = marker.eventId,
            occurredAt = marker.occurredAt,
            type = marker.type,
            trace = object : TraceSource {
                override val knownLength: Long = file.length()

                override fun open(): FileInputStream = file.inputStream()
            },
        )
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        const val REL_PATH = "crashes/tombstones"
    }
}
