// Stand-in for the SDK's logger module (com.pelvinex.logger), which lies outside this library:
// only the members that the auth module calls.
package com.pelvinex.logger

/**
 * Ordered from the most to the least verbose, so levels compare with `<` and `<=`.
 */
enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}

data class LogEvent(
    val source: String,
    val message: String,
    val logLevel: LogLevel,
    val data: Map<String, String>
)

interface EventConsumer {
    fun consume(event: LogEvent)
}

/**
 * The stack trace that the producer put into the event's data, or null when it carries none.
 */
fun stacktrace(event: LogEvent): String? = event.data["stacktrace"]
