/*
 * Shared helpers for the crash tests. They build ResolvedConfig from an optional remote JSON
 * string and host flags, turn an Event's serialized fields into a JSONObject for assertions, and
 * make fake OS exit records and extractors. Each exit record uses "exit of <pid>" as its
 * description and "trace of <pid>" as its trace, so tests can match them by pid.
 */
package ai.belmetor.crashv2

import ai.belmetor.core.client.Event
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.crashv2.postmortem.OSExitInfoExtractor
import ai.belmetor.crashv2.postmortem.OSExitInfoRecord
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import org.json.JSONObject

val quietLogger = ILogger { _, _, _, _, _ -> }

/**
 * A null remote gives a config with no remote JSON; each pair becomes a host runtime flag.
 */
fun config(remote: String? = null, vararg runtime: Pair<String, Boolean>) =
    ResolvedConfig(remote?.let(::JSONObject), mapOf(*runtime))

/**
 * Serializes the event's fields through JsonStreamWriter and parses the result, so tests can read
 * single fields.
 */
fun Event.json(): JSONObject = JSONObject(JsonStreamWriter().also(::serializeFields).finish())

fun exit(reason: Int, pid: Int, timestamp: Long, importance: Int = IMPORTANCE_FOREGROUND) =
    OSExitInfoRecord(reason, pid, timestamp, importance, "exit of $pid", null) { "trace of $pid".byteInputStream() }

fun extractorOf(vararg records: OSExitInfoRecord) = object : OSExitInfoExtractor {
    // Ignores the cutoff and returns every record, so any filtering by time has to happen in the
    // code under test.
    override fun extractSince(sinceTimestamp: Long) = records.toList()
}
