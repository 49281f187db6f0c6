/*
 * Enumerates the two API error categories, empty response and unknown error.
 */
package com.pelvinex.auth.obfuscated

internal enum class ApiErrorType {
    EMPTY_RESPONSE_ERROR,
    UNKNOWN_ERROR,
}
