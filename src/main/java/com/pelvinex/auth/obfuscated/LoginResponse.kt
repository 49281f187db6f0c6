/*
 * Serializable login reply that holds a single token string.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginResponse(
    val token: String
)
