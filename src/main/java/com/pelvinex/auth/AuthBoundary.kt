package com.pelvinex.auth

/**
 * Boundary of auth library for setting the merchant credentials. The implementation of
 * this class should be internal and it must be initialized using [SDKAuthProvider].
 */
interface AuthBoundary {
    /**
     * Sets the merchant credentials used to log in and get tokens.
     *
     * @param merchantId merchant (credential) identifier
     * @param merchantSecret merchant (credential) secret
     * @param providerModeName name of the provider mode to use
     */
    fun setCredentials(merchantId: String, merchantSecret: String, providerModeName: String)

    /**
     * Hand back the current merchant id.
     */
    fun getCurrentMerchantId(): String
}
