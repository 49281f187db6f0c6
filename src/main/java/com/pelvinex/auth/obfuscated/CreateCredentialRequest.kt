/*
 * Request body for challenge, carrying the reader's model and serial number to the server.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.auth.internal.gateways.CreateCredentialRequest")
internal data class CreateCredentialRequest(
    val readerModel: String,
    val readerSerial: String
)
