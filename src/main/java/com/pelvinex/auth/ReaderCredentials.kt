/*
 * Pairs a reader credential id with its secret, compared by value.
 */
package com.pelvinex.auth

data class ReaderCredentials(
    val id: String,
    val secret: String,
)
