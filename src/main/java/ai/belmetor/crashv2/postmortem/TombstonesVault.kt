/*
 * Combines the reader and writer roles and supplies a Factory whose default builds
 * DefaultTombstonesVault instances over a base directory. Each caller gets only the narrower
 * interface it needs.
 */
package ai.belmetor.crashv2.postmortem

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import java.io.File

internal interface TombstonesVault : TombstonesReader, TombstonesWriter {
    class DefaultFactory(private val diagnostics: DiagnosticsRecorder) : Factory {
        /**
         * RECOVERY mode leaves the directory untouched, so reading never creates it.
         */
        override fun forRecovery(base: File): TombstonesReader =
            DefaultTombstonesVault(
                mode = VaultMode.RECOVERY,
                base = base,
                diagnostics = diagnostics,
            )

        /**
         * WRITE mode makes the tombstones directory at construction.
         */
        override fun forWrite(base: File): TombstonesWriter =
            DefaultTombstonesVault(
                mode = VaultMode.WRITE,
                base = base,
                diagnostics = diagnostics,
            )
    }

    interface Factory {
        // Read-only view.
        fun forRecovery(base: File): TombstonesReader

        // Writable vault; creates the tombstones directory.
        fun forWrite(base: File): TombstonesWriter
    }
}
