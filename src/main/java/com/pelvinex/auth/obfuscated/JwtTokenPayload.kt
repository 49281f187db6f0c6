/*
 * Holds decoded JWT claims, where exp may be null but iat and sub are required.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.auth.internal.gateways.JwtTokenPayload")
internal data class JwtTokenPayload(val exp: Int?, val iat: Int, val sub: String)
