package com.pelvinex.auth.obfuscated

internal interface AuthClient {
    suspend fun login(userAgent: String, credentials: Credentials): Jwt
    suspend fun refresh(otp: String): Jwt
    /**
     * Only challenge wraps failure in Result; setBaseUrl alone is not suspending.
     */
    suspend fun challenge(readerModel: String, readerSerialNumber: String, token: String): Result<DeviceCredentials>
    fun setBaseUrl(url: String)
}
