/*
 * Serializable credentials reply, alongside merchantName: the JSON keys id and secret are read
 * into credentialId and credentialSecret.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReaderCredentialsResponseData(
    val merchantName: String,

    @SerialName("id")
    val credentialId: String,

    @SerialName("secret")
    val credentialSecret: String
)
