/*
 * Builds Retrofit instances for authenticated calls and exposes token, merchant and device data,
 * all drawn from the shared AuthFeature. Each Retrofit uses the injected OkHttpClient and
 * converter factory. Each takes its base URL from AuthFeature.state at the moment it is built, so
 * the state must hold a base URL before any Retrofit is requested. Extra interceptors go onto a
 * derived client, which leaves the injected one untouched.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.AuthRetrofitBoundary
import com.pelvinex.auth.EnvironmentInfo
import com.pelvinex.auth.TokenResult
import com.pelvinex.auth.logDebug
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

internal class AuthRetrofitBoundaryImpl(
    private val authService: AuthFeature,
    private val httpClient: OkHttpClient,
    private val converterFactory: Converter.Factory,
) : AuthRetrofitBoundary {
    override fun createNewAuthenticatedRetrofit(interceptors: List<Interceptor>): Retrofit {
        logDebug("AuthRetrofitBoundary", "Getting authenticated retrofit")
        val client =
            if (interceptors.isNotEmpty()) {
                // newBuilder derives a client that keeps the original's settings and connection
                // pool; the added interceptors are appended after any the original already has.
                val builder = httpClient.newBuilder()
                interceptors.forEach { builder.addInterceptor(it) }
                builder.build()
            } else {
                httpClient
            }

        // The base URL comes from the state. A null baseUrl throws
        // IllegalStateException.
        return Retrofit.Builder()
            .baseUrl(authService.state.baseUrl ?: error("Trying to get a retrofit instance without base url"))
            .addConverterFactory(converterFactory)
            .client(client)
            .build()
    }

    /**
     * Built on first access and then reused, so later baseUrl changes only reach fresh instances.
     */
    private val retrofit by lazy {
        createNewAuthenticatedRetrofit(emptyList())
    }


    override fun getAuthenticatedRetrofit(): Retrofit =
        retrofit

    override fun getCurrentMerchantId(): String =
        authService.currentMerchantId

    override suspend fun jwtToken(
        duration: Int,
        timeUnit: TimeUnit,
    ): TokenResult<String> {
        logDebug("AuthRetrofitBoundary", "Getting jwt token")
        // The duration is turned into whole seconds before the call, e.g. 2 with TimeUnit.MINUTES
        // becomes 120.
        val result = authService.getValidToken(timeUnit.toSeconds(duration.toLong()).toInt())
        // On success only the word Success is logged, so the token string never appears in the
        // log.
        logDebug("AuthRetrofitBoundary", "jwt result: ${if (result is TokenResult.Success) "Success" else result}")
        // Unwraps the Jwt to its raw token string; a Failure is passed through as the same object.
        return when (result) {
            is TokenResult.Failure -> result
            is TokenResult.Success -> TokenResult.Success(result.value.token)
        }
    }

    override fun getEnvironmentInfo(): EnvironmentInfo =
            authService.state.deviceInfo.run {
                EnvironmentInfo(
                    sdkVersion = sdkVersion,
                    operatingSystem = operatingSystem,
                    operatingSystemVersion = operatingSystemVersion,
                )
            }
}
