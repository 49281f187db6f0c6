/*
 * Closed set of outcomes of an auth call, from cancellation to success.
 */
package com.pelvinex.auth.obfuscated

internal sealed class AuthResult {
    object Cancelled : AuthResult()
    open class StatusError(val statusCode: Int, val message: String?) : AuthResult()
    /**
     * A `when` branch on StatusError also matches Unauthorized, so test Unauthorized first.
     */
    object Unauthorized : StatusError(401, "UNAUTHORIZED")
    data class GenericError(
        val errorType: ApiErrorType,
        val message: String? = null
    ) : AuthResult()
    data class Success(val token: Jwt) : AuthResult()
}
