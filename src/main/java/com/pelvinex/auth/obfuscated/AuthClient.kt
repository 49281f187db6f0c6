package com.pelvinex.auth.obfuscated

internal interface AuthClient {
    suspend fun login(deviceId: String, credentials: Credentials): Jwt
    suspend fun refresh(clientId: String): Jwt
    /**
     * Only challenge wraps failure in Result; logout alone is not suspending.
     */
    suspend fun challenge(deviceName: String, deviceType: String, secret: String): Result<DeviceCredentials>
    fun logout(deviceId: String)
}
