package com.pelvinex.auth

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Interface for accessing JWT tokens and authenticated network clients for internal module communication.
 * It is used to avoid exposing auth implementation details.
 */
interface AuthJwtBoundary {
    
    /**
     * Sets the credentials for JWT token generation.
     * This should be called before attempting to generate a JWT token.
     *
     * @param credentialId API credential identifier
     * @param credentialsSecret API secret for JWT token generation
     * @param providerModeName name of the provider mode to use
     */
    fun setCredentials(credentialId: String, credentialsSecret: String, providerModeName: String)
    
    /**
     * Generate a JWT token for API authentication.
     * Set the credentials first using setCredentials().
     *
     * @param duration The duration for which the token is valid
     * @param timeUnit The time unit (MINUTES, HOURS, DAYS)
     * @return JWT token if credentials are set and token generation succeeds, or error
     */
    suspend fun jwtToken(duration: Int = 1, timeUnit: TimeUnit = TimeUnit.MINUTES): TokenResult<String>
    
    /**
     * Invalidate the current JWT token.
     */
    suspend fun invalidateToken()

    /**
     * Hand back the current merchant id.
     */
    fun getCurrentMerchantId(): String

    /**
     * Get an [okhttp3.OkHttpClient] that authenticates outgoing requests.
     *
     * Modules use it as a drop-in OkHttpClient for any network call that
     * needs authentication.
     */
    fun getAuthenticatedOkHttpClient(): OkHttpClient
}
