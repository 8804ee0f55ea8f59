/*
 * Int constants for vault open modes; the annotation is retained at runtime.
 */
package ai.belmetor.crashv2.postmortem

@Retention(AnnotationRetention.RUNTIME)
annotation class VaultMode {
    companion object {
        const val WRITE = 2
        const val RECOVERY = 1
    }
}
