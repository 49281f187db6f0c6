/*
 * Adapts the public merchant-credential interface onto the shared token manager. It turns a mode
 * name into an Environment, passes the credentials on, and reads the current merchant id back.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.AuthBoundary
import com.pelvinex.auth.logDebug

internal class AuthBoundaryAdapter(
    private val tokenManager: AuthFeature
) : AuthBoundary {

    override fun setCredentials(merchantId: String, merchantSecret: String, providerModeName: String) {
        logDebug("AuthBoundary", "Setting credentials for $merchantId")
        // The mode name must match an enum constant exactly, including case; any other name throws
        // before the token manager is touched.
        val environment = Environment.entries.firstOrNull { it.name == providerModeName }
            ?: throw IllegalStateException("Provider mode not recognized: $providerModeName")
        tokenManager.setCredentials(Credentials(merchantId, merchantSecret, environment))
    }

    override fun getCurrentMerchantId(): String = tokenManager.currentMerchantId
}
