/*
 * Stand-in for the SDK core (not part of this plug-in): the core's surface toward the host. Its
 * control holds the core's current config; a config mutator changes the runtime values, and the
 * started plug-ins are reconfigured with the new config.
 */
package ai.belmetor.archbridge

import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.runtime.Plugin

class BelmetorCoreSurface(config: ResolvedConfig, plugins: List<Plugin>) {
    private val control = CoreControl(config, plugins)

    fun control(): CoreControl = control
}

class CoreControl internal constructor(config: ResolvedConfig, private val plugins: List<Plugin>) {
    @Volatile
    var config: ResolvedConfig = config
        private set

    @Synchronized
    fun withConfigMutator(mutate: (ConfigMutator) -> Unit) {
        val mutator = ConfigMutator(config)
        mutate(mutator)
        config = mutator.config
        plugins.forEach { it.reconfigure(config) }
    }
}

class ConfigMutator internal constructor(internal var config: ResolvedConfig) {
    fun setRuntime(key: String, value: Boolean) {
        config = config.withRuntime(key, value)
    }
}
