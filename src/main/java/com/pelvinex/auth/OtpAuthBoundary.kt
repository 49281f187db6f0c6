package com.pelvinex.auth

import okhttp3.Interceptor
import retrofit2.Retrofit

/**
 * Boundary of auth library for auth token operations. The implementation of
 * this class should be internal and it must be initialized using [SDKAuthProvider].
 */
interface OtpAuthBoundary {
    /**
     * Get the newly created authenticated Retrofit client.
     * */
    fun createNewAuthenticatedRetrofit(interceptors: List<Interceptor> = emptyList()): Retrofit

    /**
     * Login into the system with OTP. If a successful login happens,
     * the data representing the login result will be stored.
     *
     * @param providerModeName Provider mode name, could
     * be either SANDBOX, CERT or PROD.
     * @return [TokenResult]
     */
    suspend fun login(otp: String, providerModeName: String): TokenResult<Unit>

    /**
     * Setup reader credentials. For Native Development - Enroll, For Cloud Based - Provision.
     */
    suspend fun setupReaderCredentials(
        readerModel: String,
        serialNumber: String,
        providerModeName: String,
        supportsMultipleCredentials: Boolean = false
    ): CredentialsResult

    /**
     * Load the stored reader credential information for the given provider mode.
     * @param providerModeName
     */
    suspend fun loadStoredCredential(
        providerModeName: String,
    ): Boolean

    /**
     * This is a token and reader credentials migration flow.
     * Inject current user token and credential information into the system.
     */
    suspend fun migrateCredentials(
        credentialId: String,
        credentialSecret: String,
        merchantName: String,
        providerModeName: String,
    )

    /**
     * Return active merchant name from login token
     */
    val activeMerchantName: String

    /**
     * Return merchant id from login token
     */
    val activeMerchantId: String

}
