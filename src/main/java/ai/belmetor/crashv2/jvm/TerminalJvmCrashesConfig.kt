package ai.belmetor.crashv2.jvm

/**
 * Resolved bag for the JVM terminal-crash surface.
 *
 * `enabled = bE && rt` collapses to a single boolean — there is no
 * second-level param. When `enabled = false`, the JvmFatalCrashDelegate
 * tells UncaughtExceptionBinder to unbind the recorder. Re-enabling
 * re-binds.
 */
internal data class TerminalJvmCrashesConfig(
    val enabled: Boolean,
)
