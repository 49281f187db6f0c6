/*
 * Result of a token operation: Success carries a value and Failure carries a RequestError.
 */
package com.pelvinex.auth

sealed class TokenResult<out T: Any?> {
    data class Success<out T: Any>(val value: T): TokenResult<T>()
    /**
     * Typed as Nothing, so one Failure fits a TokenResult of any value type.
     */
    data class Failure(val error: RequestError): TokenResult<Nothing>()
}
