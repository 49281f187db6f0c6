/*
 * Used when no credential store is supplied: saves are dropped and loads return null for any id.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.StoredCredential

internal class NullCredentialStore : CredentialGateway {

    override suspend fun save(credential: StoredCredential, supportsMultipleCredentials: Boolean) {
        // No-op: credentials not persisted
    }

    override suspend fun load(id: String): StoredCredential? {
        return null // Nothing persisted
    }
}
