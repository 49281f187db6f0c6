/*
 * Holds an error reply as a serializable value with a numeric code, an origin, and user and
 * developer descriptions.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.auth.internal.gateways.Error")
data class ApiError(
    val errorCode: Int,
    val errorOrigin: String,
    val errorDescription: String,
    val errorDeveloperDescription: String
) {
    /**
     * Lists every field by hand under the label Error rather than ApiError.
     */
    override fun toString(): String =
        "Error(errorCode=" + errorCode + ", errorOrigin=" + errorOrigin + ", errorDescription=" + errorDescription +
            ", errorDeveloperDescription=" + errorDeveloperDescription + ")"
}
