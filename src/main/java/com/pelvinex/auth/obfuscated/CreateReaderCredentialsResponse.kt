/*
 * Wraps the key-creation reply, whose payload sits under a single data field.
 */
package com.pelvinex.auth.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.auth.internal.gateways.CreateReaderCredentialsResponse")
internal data class CreateReaderCredentialsResponse(
    val data: ReaderCredentialsResponseData
)
