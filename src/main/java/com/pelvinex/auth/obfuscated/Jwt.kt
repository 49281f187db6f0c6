/*
 * Holds a token and measures its expiry from the moment this object is created, not from any time
 * inside the token.
 */
package com.pelvinex.auth.obfuscated

internal class Jwt(val token: String, private val validForSeconds: Int) {
    private val issuedAtSeconds: Long = currentTimeSeconds()

    private fun currentTimeSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    fun isValidFor(bufferSeconds: Int): Boolean {
        val currentTime = currentTimeSeconds()
        val expirationTime = issuedAtSeconds + validForSeconds
        // Valid while now plus the buffer stays within the lifetime, e.g. issued at 1000 for 300 s
        // with a 60 s buffer, it is valid until time 1240.
        return (currentTime + bufferSeconds) <= expirationTime
    }

    override fun toString(): String = "{Jwt($validForSeconds seconds) ${token.hashCode()}}"

    /**
     * Hash and equality ignore issue time, so copies created at different moments compare equal.
     */
    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + validForSeconds.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Jwt) return false
        if (token != other.token) return false
        if (validForSeconds != other.validForSeconds) return false
        return true
    }
}
