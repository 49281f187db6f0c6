package com.pelvinex.auth

import com.pelvinex.auth.obfuscated.DefaultAuthProvider
import okhttp3.OkHttpClient

/**
 * SDK auth provider is responsible for initializing the auth flow and providing the ability to access the boundary
 * that can access the auth features of the SDK.
 */
interface SDKAuthProvider {
    /**
     * Get the auth boundary to access the auth methods.
     */
    val authBoundary: AuthBoundary

    /**
     * Get the OTP auth boundary to access the OTP auth methods.
     */
    val otpAuthBoundary: OtpAuthBoundary

    /**
     * Get the JWT auth boundary to access the JWT auth methods.
     */
    val authJwtBoundary: AuthJwtBoundary

    /**
     * Get the Retrofit boundary to access the Retrofit methods.
     */
    val authRetrofitBoundary: AuthRetrofitBoundary

    /**
     * Lets callers write SDKAuthProvider.createAuth(...) without an instance.
     */
    companion object {
        /**
         * Generates Java overloads that drop trailing defaults, so Java callers may omit
         * okHttpClient, or both credentialStore and okHttpClient.
         */
        @JvmOverloads
        fun createAuth(
            sdkVersion: String,
            deviceId: String,
            operatingSystem: String,
            operatingSystemVersion: String,
            model: String,
            manufacturer: String,
            credentialStore: CredentialStore? = null,
            okHttpClient: OkHttpClient? = null
        ): SDKAuthProvider {
            // Arguments are passed by position, so their order must match DefaultAuthProvider's
            // parameters; swapped adjacent Strings still compile.
            return DefaultAuthProvider(
                sdkVersion,
                deviceId,
                operatingSystem,
                operatingSystemVersion,
                model,
                manufacturer,
                credentialStore,
                okHttpClient
            )
        }
    }
}
