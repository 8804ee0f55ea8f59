/*
 * Stand-in for the SDK core (not part of this plug-in): one resolved config, the backend JSON
 * (null when there is none) and the runtime booleans the host sets.
 */
package ai.belmetor.core.config

import org.json.JSONObject

class ResolvedConfig(
    private val remote: JSONObject? = null,
    private val runtime: Map<String, Boolean> = emptyMap(),
) {
    fun remoteConfig(): JSONObject? = remote

    fun getRuntime(key: String, default: Boolean): Boolean = runtime[key] ?: default

    fun withRuntime(key: String, value: Boolean): ResolvedConfig = ResolvedConfig(remote, runtime + (key to value))
}
