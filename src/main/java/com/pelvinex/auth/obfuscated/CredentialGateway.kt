/*
 * Suspending save and lookup of stored credentials, keyed by a string id.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.StoredCredential

interface CredentialGateway {
    suspend fun save(credential: StoredCredential, supportsMultipleCredentials: Boolean)
    suspend fun load(id: String): StoredCredential?
}
