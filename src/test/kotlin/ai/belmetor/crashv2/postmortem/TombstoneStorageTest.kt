/*
 * Tests CrashMarker's file names and the TombstonesVault writer and recovery reader, which share
 * one crashes/tombstones directory. The writer stores crash files, the reader lists and deletes
 * them, and closing the writer ends the run.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.client.EventId
import ai.belmetor.core.diagnostics.MemoryDiagnosticsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TombstoneStorageTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun `crash marker round-trips ids, a set top bit included, and rejects foreign names`() {
        val plain = EventId.deterministic(1_234L, 42)
        // -5 and -1 become fffffffffffffffb and ffffffff, and parse still returns the original id.
        val topBit = EventId.deterministic(-5L, -1)
        for (id in listOf(plain, topBit)) {
            val parsed = CrashMarker.parse(CrashMarker.of(id, CrashType.JVM).fileName)
            assertEquals(id, parsed.eventId)
            assertEquals(CrashType.JVM, parsed.type)
        }
        // occurredAt comes back signed from the first 16 digits.
        assertEquals(1_234L, CrashMarker.parse("${plain.value}.jvm.txt").occurredAt)
        assertEquals(-5L, CrashMarker.parse("${topBit.value}.jvm.txt").occurredAt)

        // Rejected in turn are uppercase digits, a missing second number, a type other than jvm,
        // and a pending .new name.
        listOf(
            "0000018F2A3B4C5D1A2B3C4D.jvm.txt",
            "00000000000004d2.jvm.txt",
            "00000000000004d20000002a.native.txt",
            "00000000000004d20000002a.jvm.txt.new",
        ).forEach { name -> assertThrows(name, IllegalArgumentException::class.java) { CrashMarker.parse(name) } }
    }

    @Test
    fun `vault reads only crash files and deletes only handed-off ids and torn writes`() {
        val factory = TombstonesVault.DefaultFactory(MemoryDiagnosticsRecorder())
        val dir = File(folder.root, "crashes/tombstones")
        val reader = factory.forRecovery(folder.root)
        // Reading before any write gives nothing and creates no directory.
        assertEquals(emptyList<Tombstone>(), reader.readAll())
        assertFalse(dir.exists())

        val writer = factory.forWrite(folder.root)
        val kept = EventId.deterministic(100L, 1)
        val handedOff = EventId.deterministic(200L, 1)
        writer.write(kept, CrashType.JVM) { it.write("kept dump".toByteArray()) }
        writer.write(handedOff, CrashType.JVM) { it.write("handed-off dump".toByteArray()) }
        File(dir, "notes.txt").writeText("foreign")
        File(dir, "${kept.value}.jvm.txt.new").writeText("torn")

        val read = reader.readAll().associateBy { it.id }
        assertEquals(setOf(kept, handedOff), read.keys)
        assertEquals("kept dump", read.getValue(kept).trace!!.open()!!.reader().readText())
        // knownLength is the stored byte count, 9 for "kept dump".
        assertEquals(9L, read.getValue(kept).trace!!.knownLength)

        // Deleting the handed-off id also removes the torn .new file, while the kept crash file
        // and the foreign file stay.
        reader.delete(setOf(handedOff))
        assertEquals(listOf("${kept.value}.jvm.txt", "notes.txt"), dir.list()!!.sorted())
        // Closing the writer removes the directory even with kept and notes.txt still in it.
        writer.close()
        assertFalse(dir.exists())
    }
}
