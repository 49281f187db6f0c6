/*
 * Small helpers shared by the auth code: credential-string matching, HTTP status checks, retry
 * classification, user-agent text and base-URL selection.
 */
package com.pelvinex.auth.obfuscated

import retrofit2.HttpException

internal fun String.matchesCredentialPattern(): Boolean {
    return credentialRegex.containsMatchIn(this)
}

/**
 * containsMatchIn accepts any string with at least one character before an @, then at least one
 * before a colon, then at least one after it, e.g. id@host:secret matches and id@host does not.
 */
private val credentialRegex = "(.+)@(.+):(.+)".toRegex()

internal fun HttpException.isUnauthorized(): Boolean {
    return this.code() == 401
}

internal fun AuthResult.isRetryable(): Boolean {
    return this.isRetryableError()
}

private fun AuthResult.isRetryableError(): Boolean {
    return when (this) {
        is AuthResult.StatusError -> this.statusCode in 404..599
        is AuthResult.Cancelled -> true
        else -> false
    }
}

internal fun DeviceInfo.buildUserAgent(): String {
    return this.formatUserAgent()
}

private fun DeviceInfo.formatUserAgent(): String {
    return "vendor.mpos.android/$sdkVersion (manufacturer: $manufacturer, model: $model, os: $operatingSystem, version: $operatingSystemVersion)"
}

internal fun Environment.buildBaseUrl(path: String = "/"): String {
    val server =
        when (this) {
            Environment.TEST -> ServerEnvironment.Test
            Environment.LIVE -> ServerEnvironment.Live
            Environment.LIVE_FIXED -> ServerEnvironment.LiveFixed
            Environment.TEST_FIXED -> ServerEnvironment.TestFixed
            Environment.MOCK -> ServerEnvironment.Mock
            else -> error("Provider Mode $this can not be converted to a base url")
        }
    return server.baseUrl + path
}
