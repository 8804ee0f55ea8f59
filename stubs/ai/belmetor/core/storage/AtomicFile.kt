/*
 * Stand-in for the SDK core (not part of this plug-in): writes a file whole or not at all, through
 * `<name>.new` beside it, renamed over the file once written.
 */
package ai.belmetor.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class AtomicFile(private val file: File) {
    fun write(content: (OutputStream) -> Unit) {
        val pending = File(file.path + ".new")
        FileOutputStream(pending).use { out ->
            content(out)
            out.fd.sync()
        }
        if (!pending.renameTo(file)) throw IOException("Cannot rename $pending to $file")
    }
}
