/*
 * Login credentials for one environment; toString shows only the secret's length, never the secret
 * itself.
 */
package com.pelvinex.auth.obfuscated

data class Credentials(
    val credentialId: String,
    val credentialSecret: String,
    val providerMode: Environment,
    val merchantName: String? = null,
) {
    override fun toString(): String =
        "{Credentials($merchantName $credentialId $providerMode secret[${credentialSecret.length}]\")}"
}
