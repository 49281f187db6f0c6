/*
 * Holds one merchant's stored credential id and secret bytes for a provider mode.
 */
package com.pelvinex.auth

data class StoredCredential(
    val merchantName: String,
    val credentialId: String,
    val credentialSecret: ByteArray,
    val providerMode: String,
)
