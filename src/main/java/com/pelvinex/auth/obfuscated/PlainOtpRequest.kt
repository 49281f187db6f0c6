/*
 * Serializable request body whose only field is one code string.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.Serializable

@Serializable
internal data class PlainOtpRequest(val code: String)
