/*
 * Credentials outcome: a merchant name on success, or a RequestError on failure.
 */
package com.pelvinex.auth

sealed class CredentialsResult {
    data class Success(val merchantName: String) : CredentialsResult()
    data class Failure(val error: RequestError) : CredentialsResult()
}
