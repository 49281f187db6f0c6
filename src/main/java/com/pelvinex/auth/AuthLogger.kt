package com.pelvinex.auth

import com.pelvinex.logger.EventConsumer
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel

/**
 * Logger baseline for the auth module. Exposes per-level logging with eager
 * and lazy `() -> String` message overloads; events below [verbosity] are dropped.
 *
 * Companion holds the singleton `logger` (default: `DefaultAuthLogger`
 * at INFO+). Callers override it via
 * `AuthLogger.logger = YourCustomLogger(...)`.
 *
 * The per-level methods (`trace`, `debug`, ...) are internal to the module.
 * Use the top-level helper functions in `AuthLoggerKt`
 * (`logInfo`, `logDebug`, `logError`, etc.) for free-form app logging.
 */
abstract class AuthLogger(open val verbosity: LogLevel) : EventConsumer {

    companion object {
        @JvmStatic
        var logger: AuthLogger? = DefaultAuthLogger(LogLevel.INFO)
    }

    fun log(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        // The comparison follows LogLevel's ordering, so with the default INFO verbosity, TRACE
        // and DEBUG events return here before any event is built.
        if (level < verbosity) return
        val data = if (throwable != null) {
            // "exceptionMessage" holds the Class.toString() form of the throwable's type, e.g.
            // "class java.io.IOException".
            mapOf(
                "stacktrace" to throwable.stackTraceToString(),
                "exceptionMessage" to throwable::class.java.toString()
            )
        } else {
            // Without a throwable the event carries an empty map, never null.
            emptyMap()
        }
        consume(LogEvent(source = tag, message = message, logLevel = level, data = data))
    }

    // ---- Eager Strings ----

    internal fun trace(tag: String, message: String) = logNow(tag, message, null, LogLevel.TRACE)
    internal fun debug(tag: String, message: String) = logNow(tag, message, null, LogLevel.DEBUG)
    internal fun info(tag: String, message: String) = logNow(tag, message, null, LogLevel.INFO)
    internal fun warn(tag: String, message: String, throwable: Throwable? = null) = logNow(tag, message, throwable, LogLevel.WARN)
    internal fun error(tag: String, message: String, throwable: Throwable? = null) = logNow(tag, message, throwable, LogLevel.ERROR)

    // ---- Lazy () -> String overloads ----
    // The block is evaluated before the level check in log().

    internal fun trace(tag: String, messageBlock: () -> String) = logLazy(tag, messageBlock, null, LogLevel.TRACE)
    internal fun debug(tag: String, messageBlock: () -> String) = logLazy(tag, messageBlock, null, LogLevel.DEBUG)
    internal fun info(tag: String, messageBlock: () -> String) = logLazy(tag, messageBlock, null, LogLevel.INFO)
    internal fun warn(tag: String, messageBlock: () -> String) = logLazy(tag, messageBlock, null, LogLevel.WARN)
    /**
     * The throwable comes before the block so callers can pass the message as a trailing lambda.
     */
    internal fun error(tag: String, throwable: Throwable?, messageBlock: () -> String) = logLazy(tag, messageBlock, throwable, LogLevel.ERROR)


    // ---- Private dispatch helpers ----

    private fun logLazy(tag: String, messageBlock: () -> String, throwable: Throwable?, level: LogLevel) {
        // The Any-receiver helpers check verbosity before calling here, so their blocks are
        // skipped when filtered.
        logNow(tag, messageBlock(), throwable, level)
    }

    private fun logNow(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        log(tag, message, throwable, level)
    }
}
