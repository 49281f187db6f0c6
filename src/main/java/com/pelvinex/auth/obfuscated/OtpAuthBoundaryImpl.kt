/*
 * Adapts AuthFeature to the OTP flow: login, reader credential setup, stored-credential loading,
 * credential migration and Retrofit construction. Callers pass environments by name.
 * findProviderMode maps each name to an Environment entry and throws IllegalStateException for
 * unknown names. A new Retrofit is built on every call, and its base URL is read from
 * AuthFeature.state at that moment.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.CredentialsResult
import com.pelvinex.auth.OtpAuthBoundary
import com.pelvinex.auth.TokenResult
import com.pelvinex.auth.logDebug
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

// OTP auth boundary implementation that delegates to AuthFeature
internal class OtpAuthBoundaryImpl(
    private val authService: AuthFeature,
    private val httpClient: OkHttpClient,
    private val converterFactory: Converter.Factory,
) : OtpAuthBoundary {
    override fun createNewAuthenticatedRetrofit(interceptors: List<Interceptor>): Retrofit {
        logDebug("OtpAuthBoundary", "Getting authenticated retrofit")
        val client =
            if (interceptors.isNotEmpty()) {
                // Interceptors go onto a derived client, so the injected shared client keeps its
                // own interceptor chain.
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
     * These getters read AuthFeature on each access, so the values follow its current state.
     */
    override val activeMerchantId: String
        get() = authService.currentMerchantId

    override val activeMerchantName: String
        get() = authService.merchantName

    override suspend fun login(
        otp: String,
        providerModeName: String
    ): TokenResult<Unit> {
        logDebug("OtpAuthBoundary", "Getting jwt token by otp")
        // The state is cleared before the name is resolved, so even an unrecognised provider name
        // leaves the previous session reset.
        authService.resetState()
        val providerMode = findProviderMode(providerModeName)
        val result = authService.refreshToken(otp, providerMode)
        logDebug("OtpAuthBoundary", "jwt result: ${if (result is TokenResult.Success) "Success" else result}")
        // The token is dropped on success; callers learn only that the login worked.
        return when (result) {
            is TokenResult.Failure -> result
            is TokenResult.Success -> TokenResult.Success(Unit)
        }
    }

    override suspend fun setupReaderCredentials(
        readerModel: String,
        serialNumber: String,
        providerModeName: String,
        supportsMultipleCredentials: Boolean
    ): CredentialsResult {
        logDebug("OtpAuthBoundary", "Setup Credentials with supportsMultipleCredentials=$supportsMultipleCredentials")
        return authService.authenticate(
            readerModel,
            serialNumber,
            findProviderMode(providerModeName),
            supportsMultipleCredentials
        )
    }

    override suspend fun loadStoredCredential(providerModeName: String): Boolean {
        logDebug("OtpAuthBoundary", "Loading stored credential for provider: $providerModeName")
        return authService.loadStoredCredentials(findProviderMode(providerModeName))
    }

    override suspend fun migrateCredentials(
        credentialId: String,
        credentialSecret: String,
        merchantName: String,
        providerModeName: String
    ) {
        logDebug("OtpAuthBoundary", "Migrating credentials for merchant: $merchantName")
        // Hands existing credentials to AuthFeature for the resolved environment; nothing is
        // returned, so the caller gets no result value to check.
        authService.saveCredentials(
            credentialId = credentialId,
            credentialSecret = credentialSecret,
            merchantName = merchantName,
            environment = findProviderMode(providerModeName)
        )
    }

    private fun findProviderMode(providerModeName: String): Environment {
        // Matching compares the exact enum name and is case sensitive, e.g. "TEST" resolves but
        // "test" throws.
        return Environment.entries.find { it.name == providerModeName }
            ?: error("Provider mode not recognized: $providerModeName")
    }
}
