/*
 * Saves stored credentials and fetches them back by provider mode, both as suspending calls.
 */
package com.pelvinex.auth

interface CredentialStore {
    companion object;

    suspend fun saveCredential(credential: StoredCredential, supportsMultipleCredentials: Boolean = false)
    suspend fun getCredential(providerMode: String): StoredCredential?
}
