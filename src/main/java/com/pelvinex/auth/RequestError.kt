/*
 * Lists the ways a request can fail: a generic error carrying a reason, a network error, or failed
 * authentication.
 */
package com.pelvinex.auth

sealed class RequestError {
    data class GenericError(
        val reason: String
    ): RequestError()

    data object NetworkError: RequestError()
    data object AuthenticationFailed : RequestError()
}
