package com.pelvinex.auth.obfuscated

internal data class AuthSnapshot(
    val session: DeviceInfo,
    val state: SessionState = SessionState.IDLE,
    val token: Jwt? = null,
    val credentials: Credentials? = null,
    val userId: String? = null,
    val clientId: String? = null,
) {
    /**
     * userId and clientId are left out of this string.
     */
    override fun toString(): String = "$state $token $credentials $session"
}
