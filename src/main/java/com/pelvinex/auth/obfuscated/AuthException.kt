/*
 * Signals an authentication failure; carries no message or cause.
 */
package com.pelvinex.auth.obfuscated

class AuthException : Exception()
