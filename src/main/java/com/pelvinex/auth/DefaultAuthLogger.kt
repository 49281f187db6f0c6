/*
 * Default console sink for auth log events; AuthLogger.log has already dropped levels below
 * verbosity.
 */
package com.pelvinex.auth

import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import com.pelvinex.logger.stacktrace

internal class DefaultAuthLogger(level: LogLevel) : AuthLogger(level) {
    override fun consume(event: LogEvent) {
        // ERROR events go to standard error; every other level goes to standard output.
        if (event.logLevel == LogLevel.ERROR) {
            System.err.println("[${event.logLevel}] ${event.source}: ${event.message}")
            // The stack trace line is printed only when stacktrace returns non-null.
            stacktrace(event)?.let { System.err.println(it) }
        } else {
            println("[${event.logLevel}] ${event.source}: ${event.message}")
            stacktrace(event)?.let { println(it) }
        }
    }
}
