package com.pelvinex.auth

import okhttp3.Interceptor
import retrofit2.Retrofit

/**
 * This interface acts as the boundary between the SDK and the app's authentication logic.
 * It defines the capabilities that the SDK requires from the app.
 */
interface ADAppAuthBoundary {

    /**
     * Logs in the merchant using the provided OTP and the configured provider mode.
     *
     * @param otp The one-time password used for authentication.
     * @param providerModeName The name of the provider mode.
     * @return Result containing the Authorization Token if successful.
     */
    suspend fun login(otp: String, providerModeName: String): Result<String>

    /**
     * Registers the reader and retrieves the credentials for a specific mode.
     *
     * @param readerModel The model of the reader device.
     * @param serialNumber The serial number of the reader device.
     * @param providerModeName The name of the mode the SDK wants the credentials for.
     * @return Result containing the ReaderCredentials DTO if successful.
     */
    suspend fun setupReaderCredentials(
        readerModel: String,
        serialNumber: String,
        providerModeName: String
    ): Result<ReaderCredentials>

    /**
     * Sets the reader credentials (id and secret) for the given provider mode.
     */
    fun setReaderCredentials(id: String, secret: String, providerModeName: String)

    /**
     * Creates a new authenticated Retrofit instance.
     *
     * @param interceptors Optional list of interceptors to add to the client.
     */
    fun createNewAuthenticatedRetrofit(
        interceptors: List<Interceptor> = emptyList()
    ): Retrofit

    /**
     * Returns the current merchant ID of the authenticated merchant.
     */
    fun getCurrentMerchantId(): String
}
