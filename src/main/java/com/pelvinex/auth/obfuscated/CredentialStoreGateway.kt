/*
 * Adapts a CredentialStore to CredentialGateway by passing each call unchanged to the store.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.CredentialStore
import com.pelvinex.auth.StoredCredential

class CredentialStoreGateway(
    private val store: CredentialStore
) : CredentialGateway {
    override suspend fun save(credential: StoredCredential, supportsMultipleCredentials: Boolean) {
        store.saveCredential(credential, supportsMultipleCredentials)
    }

    /**
     * The result, including null, comes straight from getCredential with no extra handling.
     */
    override suspend fun load(id: String): StoredCredential? = store.getCredential(id)
}
