/*
 * Serializable login body that pairs an id with its secret.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val id: String,
    val secret: String
)
