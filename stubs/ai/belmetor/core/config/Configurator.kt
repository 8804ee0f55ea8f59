/*
 * Stand-in for the SDK core (not part of this plug-in): a config holder that derives its
 * current value from each resolved config.
 */
package ai.belmetor.core.config

interface Configurator<T> {
    val current: T

    fun resolve(config: ResolvedConfig)
}
