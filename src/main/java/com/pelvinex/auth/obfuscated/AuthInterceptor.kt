/*
 * Adds a User-Agent header and a bearer token to each outgoing request, blocking the OkHttp thread
 * while the token manager supplies the token. A 401 reply triggers one reset of the token state
 * and a single retry with a fresh token. When no token can be had, a locally built error response
 * is returned and no network call is made.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.RequestError
import com.pelvinex.auth.TokenResult
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor(private val tokenManager: AuthFeature) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Without a user agent in the state, nothing is sent and a 401 error response is built
        // from the original request.
        val userAgent = tokenManager.state.userAgent
            ?: return AuthRequests.toErrorResponse(
                chain.request(),
                TokenResult.Failure(RequestError.AuthenticationFailed)
            )
        val authenticated = chain.request().newBuilder()
            .addHeader("User-Agent", userAgent)
            .build()
        val tokenResult = runBlocking {
            tokenManager.getValidToken(60, false)
        }

        return when (tokenResult) {
            is TokenResult.Success -> {
                val response = chain.proceed(AuthRequests.toAuthenticatedRequest(authenticated, tokenResult))
                if (response.code == 401) {
                    // Token likely invalid, retry once after reset
                    response.close()
                    // resetState runs before getValidToken inside one blocking call, so the retry
                    // asks for a token only after the state is cleared.
                    val refreshed = runBlocking {
                        tokenManager.resetState()
                        tokenManager.getValidToken(60, false)
                    }
                    // A second 401 is returned to the caller unchanged, because there is no
                    // further retry.
                    when (refreshed) {
                        is TokenResult.Success -> chain.proceed(
                            AuthRequests.toAuthenticatedRequest(authenticated, refreshed)
                        )
                        else -> AuthRequests.toErrorResponse(authenticated, refreshed)
                    }
                } else {
                    response
                }
            }
            else -> AuthRequests.toErrorResponse(authenticated, tokenResult)
        }
    }
}
