/*
 * Builds the two objects the interceptor needs: a copy of a request that carries a bearer token,
 * and a local error Response for token failures that never reached the network.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.RequestError
import com.pelvinex.auth.TokenResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

internal object AuthRequests {

    fun toAuthenticatedRequest(request: Request, tokenResult: TokenResult.Success<Jwt>): Request {
        // Removes any "@x:y" run that contains no slash from the path alone, so "/a@b:c/d" becomes
        // "/a/d"; the host and the query stay as they are.
        val raw = request.url.encodedPath
        val sanitized = request.url.newBuilder().encodedPath(credentialUrlPattern.replace(raw, "")).build()

        // Method, body and headers are carried over. Any existing Authorization header is removed
        // first, so exactly one bearer header remains.
        return Request.Builder()
            .url(sanitized)
            .method(request.method, request.body)
            .headers(request.headers)
            .removeHeader("Authorization")
            .addHeader("Authorization", "Bearer ${tokenResult.value.token}")
            .build()
    }

    fun toErrorResponse(request: Request, tokenResult: TokenResult<Jwt>): Response {
        // Only AuthenticationFailed gets its own message. Any other failure, or a result that is
        // not a Failure, reads "Unknown error".
        val errorMessage = when (tokenResult) {
            is TokenResult.Failure -> when (tokenResult.error) {
                is RequestError.AuthenticationFailed -> "Authentication failed, could not get JWT token"
                else -> "Unknown error"
            }
            else -> "Unknown error"
        }

        // The status follows the same split as the message: AuthenticationFailed gives 401, and
        // everything else gives 500.
        val statusCode = when (tokenResult) {
            is TokenResult.Failure -> when (tokenResult.error) {
                is RequestError.AuthenticationFailed -> 401
                else -> 500
            }
            else -> 500
        }

        // The body is empty although it is typed as application/json, so the reason is carried
        // only in the status message.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(statusCode)
            .message(errorMessage)
            .body("".toResponseBody("application/json".toMediaType()))
            .build()
    }

    /**
     * Neither side of the colon may contain a slash, so a match never spans more than one path
     * segment.
     */
    private val credentialUrlPattern = Regex("@[^/]+:[^/]+")
}
