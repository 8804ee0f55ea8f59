/*
 * Stand-in for the SDK core (not part of this plug-in): the SDK's logger, called both as
 * top-level functions that take the logger first and as extensions.
 */
package ai.belmetor.core.sdklogger

import android.util.Log

fun interface ILogger {
    fun log(priority: Int, tag: String, area: String, message: String, throwable: Throwable?)
}

/** Writes through android.util.Log, so under Robolectric ShadowLog holds every line. */
class AndroidLogger : ILogger {
    override fun log(priority: Int, tag: String, area: String, message: String, throwable: Throwable?) {
        val trace = throwable?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()
        Log.println(priority, tag, "[$area] $message$trace")
    }
}

fun debug(logger: ILogger, tag: String, area: String, message: String, throwable: Throwable? = null) =
    logger.log(Log.DEBUG, tag, area, message, throwable)

fun info(logger: ILogger, tag: String, area: String, message: String, throwable: Throwable? = null) =
    logger.log(Log.INFO, tag, area, message, throwable)

fun warn(logger: ILogger, tag: String, area: String, message: String, throwable: Throwable? = null) =
    logger.log(Log.WARN, tag, area, message, throwable)

fun error(logger: ILogger, tag: String, area: String, message: String, throwable: Throwable? = null) =
    logger.log(Log.ERROR, tag, area, message, throwable)

@JvmName("debugOn")
fun ILogger.debug(tag: String, area: String, message: String, throwable: Throwable? = null) =
    debug(this, tag, area, message, throwable)

@JvmName("infoOn")
fun ILogger.info(tag: String, area: String, message: String, throwable: Throwable? = null) =
    info(this, tag, area, message, throwable)

@JvmName("warnOn")
fun ILogger.warn(tag: String, area: String, message: String, throwable: Throwable? = null) =
    warn(this, tag, area, message, throwable)

@JvmName("errorOn")
fun ILogger.error(tag: String, area: String, message: String, throwable: Throwable? = null) =
    error(this, tag, area, message, throwable)
