package com.pelvinex.auth.obfuscated

internal data class AuthSnapshot(
    val deviceInfo: DeviceInfo,
    val state: SessionState = SessionState.IDLE,
    val token: Jwt? = null,
    val credentials: Credentials? = null,
    val userAgent: String? = null,
    val baseUrl: String? = null,
) {
    /**
     * userAgent and baseUrl are left out of this string.
     */
    override fun toString(): String = "$state $token $credentials $deviceInfo"
}
