package com.pelvinex.auth

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor

import retrofit2.Retrofit

/**
 * Boundary for accessing EnvironmentInfo and network services
 * This ensures access to domain models while respecting layered architecture
 */
interface AuthRetrofitBoundary {
    /**
     * EnvironmentInfo contains authentication configuration available to other modules.
     * This provides configuration needed for module operations to use the same domain models
     * while respecting the layered architecture.
     */
    fun getEnvironmentInfo(): EnvironmentInfo
    
    /**
     * Get a retrofit instance that includes the authentication-provided interceptors.
     * 
     * @return Retrofit instance configured with authentication interceptors
     */
    fun getAuthenticatedRetrofit(): Retrofit
    
    /**
     * Create a new Retrofit instance with authentication interceptors and additional interceptors.
     * This allows modules to add their own interceptors while maintaining authentication.
     * 
     * @param interceptors List of additional interceptors to add
     * @return Retrofit instance configured with authentication and additional interceptors
     */
    fun createNewAuthenticatedRetrofit(interceptors: List<Interceptor>): Retrofit
       
    /**
     * Get the JWT token for making direct authenticated API calls
     * that don't go through the authenticated Retrofit instance
     * 
     * @param duration The duration for which the token is valid
     * @param timeUnit The time unit (MINUTES, HOURS, DAYS)
     * @return TokenResult containing either the JWT token or an error
     */
    suspend fun jwtToken(duration: Int = 1, timeUnit: TimeUnit = TimeUnit.MINUTES): TokenResult<String>
    
    /**
     * Get the current merchant ID directly from the boundary
     * 
     * @return The current merchant ID
     */
    fun getCurrentMerchantId(): String
}
