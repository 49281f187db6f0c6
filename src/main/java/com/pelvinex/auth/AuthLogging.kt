@file:JvmName("AuthLoggerKt")

package com.pelvinex.auth

import com.pelvinex.logger.LogLevel

// ============================================================================
// AuthLoggerKt — global/free helpers + Any-receiver extensions
//
// Top-level helper functions let callers write:
//
//      logInfo(TAG) { "[AUTH] status code: $code" }
//
// without any `AuthLogger.` prefix.
//
// The Any-receiver helpers (this.logT(...) / this.logD(...)) drop the TAG
// parameter: the simple class name of the receiver is used as the tag.
//
// All helpers read the mutable `logger` field once (snapshot).
// ============================================================================

// ---------------------------------------------------------------
// AuthLogger extensions — APP API
// ---------------------------------------------------------------

/**
 * Trace log tagged with the receiver's simple class name.
 * No-op (returns null) if no logger is configured or if trace is not enabled.
 */
fun Any.logT(message: String) =
    AuthLogger.logger
        ?.takeIf { it.verbosity <= LogLevel.TRACE }
        ?.trace(javaClass.simpleName, message)

/**
 * Lazy-lambda overload of [logT]. Caller writes
 * `this.logT { "..." }` without typing the TAG.
 *
 * When trace is not enabled, the lambda is never invoked.
 */
fun Any.logT(messageBlock: () -> String) =
    AuthLogger.logger
        ?.takeIf { it.verbosity <= LogLevel.TRACE }
        ?.trace(javaClass.simpleName, messageBlock)

/**
 * Debug log tagged with the receiver's simple class name.
 * Examples:
 *     this.logD("invalidating auth token...")
 */
fun Any.logD(message: String) =
    AuthLogger.logger
        ?.takeIf { it.verbosity <= LogLevel.DEBUG }
        ?.debug(javaClass.simpleName, message)

/**
 * Lazy-lambda overload of [logD]. Examples:
 *     this.logD { "invalidating auth token..." }
 *     this.logD { "[HTTP] response code: ${code()}" }
 */
fun Any.logD(messageBlock: () -> String) =
    AuthLogger.logger
        ?.takeIf { it.verbosity <= LogLevel.DEBUG }
        ?.debug(javaClass.simpleName, messageBlock)

// ---------------------------------------------------------------
// Global/free helpers — APP API
// ---------------------------------------------------------------

fun logTrace(tag: String, message: String) = AuthLogger.logger?.trace(tag, message)

/**
 * Evaluates to null when no logger is set, otherwise to Unit.
 */
fun logDebug(tag: String, message: String) =
    AuthLogger.logger?.debug(tag, message)

fun logInfo(tag: String, message: String) =
    AuthLogger.logger?.info(tag, message)

/**
 * This parameter is named exception, so named-argument callers must write exception = rather than
 * throwable =.
 */
fun logWarn(tag: String, message: String, exception: Throwable? = null) =
    AuthLogger.logger?.warn(tag, message, exception)

fun logError(tag: String, message: String, throwable: Throwable? = null) =
    AuthLogger.logger?.error(tag, message, throwable)

/**
 * Unlike logT/logD, these free lazy helpers do not check verbosity first, so the block still runs
 * for a filtered level.
 */
fun logTrace(tag: String, messageBlock: () -> String) =
    AuthLogger.logger?.trace(tag, messageBlock)

fun logDebug(tag: String, messageBlock: () -> String) =
    AuthLogger.logger?.debug(tag, messageBlock)

fun logInfo(tag: String, messageBlock: () -> String) =
    AuthLogger.logger?.info(tag, messageBlock)

fun logWarn(tag: String, messageBlock: () -> String) =
    AuthLogger.logger?.warn(tag, messageBlock)
