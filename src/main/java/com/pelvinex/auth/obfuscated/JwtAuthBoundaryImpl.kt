/*
 * Exposes the token manager to hosts that want raw JWT strings. It sets credentials, fetches a
 * token valid for a requested time, clears token state, and hands out the client that adds tokens
 * to requests. All of these calls go through the one shared token manager.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.AuthJwtBoundary
import com.pelvinex.auth.TokenResult
import com.pelvinex.auth.logDebug
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal class JwtAuthBoundaryImpl(
    private val tokenManager: AuthFeature,
    private val authenticatedClient: OkHttpClient
) : AuthJwtBoundary {

    override fun setCredentials(credentialId: String, credentialsSecret: String, providerModeName: String) {
        logDebug("AuthJwtBoundary", "Setting credentials for $credentialId")
        // The mode name must match an enum constant exactly, including case, or the call throws.
        val environment = Environment.entries.firstOrNull { it.name == providerModeName }
            ?: throw IllegalStateException("Provider mode not recognized: $providerModeName")
        tokenManager.setCredentials(Credentials(credentialId, credentialsSecret, environment))
    }

    override suspend fun jwtToken(duration: Int, timeUnit: TimeUnit): TokenResult<String> {
        logDebug("AuthJwtBoundary", "Getting jwt token")
        // The duration is truncated to whole seconds, so 1500 milliseconds becomes 1. A value
        // beyond Int range wraps when it is narrowed.
        val durationSeconds = timeUnit.toSeconds(duration.toLong()).toInt()
        // Unlike the interceptor, this call passes no second argument, so getValidToken's default
        // applies.
        val result = tokenManager.getValidToken(durationSeconds)
        // The token itself is not logged; a failure is logged in full.
        logDebug("AuthJwtBoundary", "jwt result: ${if (result is TokenResult.Success) "Success" else result}")
        // Only the token string leaves this boundary, and failures pass through unchanged.
        return when (result) {
            is TokenResult.Success -> TokenResult.Success(result.value.token)  // Convert Jwt to String
            is TokenResult.Failure -> result
        }
    }

    override suspend fun invalidateToken() {
        logDebug("AuthJwtBoundary", "Invalidating token")
        tokenManager.resetState()
    }

    /**
     * The returned client carries the auth interceptor, so its requests get tokens from the same
     * token manager.
     */
    override fun getAuthenticatedOkHttpClient(): OkHttpClient {
        return authenticatedClient
    }

    override fun getCurrentMerchantId(): String = tokenManager.currentMerchantId
}
