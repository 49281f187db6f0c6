/*
 * Serializable API error body; both fields default to null when missing from input.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.auth.internal.gateways.ApiErrorResponse")
data class ApiErrorResponse(
    val error: ApiError? = null,
    val status: String? = null
)
