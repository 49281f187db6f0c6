/*
 * Holds the shared JSON settings for Retrofit converters, and the pattern used to mask sensitive
 * values in logged request bodies. Each call to createConverterFactory builds a fresh Json
 * instance with the same settings.
 */
package com.pelvinex.auth.obfuscated

import okhttp3.MediaType.Companion.toMediaType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import retrofit2.Converter
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal object JsonConfig {

    /**
     * Creates a Retrofit converter factory for Kotlinx Serialization
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun createConverterFactory(): Converter.Factory {
        return buildConverterFactory()
    }

    /**
     * Regex used for redacting sensitive JSON fields in logs.
     */
    internal fun getRedactPattern(): Regex = redactPattern

    @OptIn(ExperimentalSerializationApi::class)
    private fun buildConverterFactory(): Converter.Factory {
        val json = Json {
            configureJson(this)
        }
        return json.asConverterFactory("application/json".toMediaType())
    }

    /**
     * Configure JSON instance with standard settings
     */
    @OptIn(ExperimentalSerializationApi::class)
    private fun configureJson(builder: JsonBuilder) {
        builder.apply {
            // Unknown fields in responses are skipped, null properties are left out of encoded
            // output, and default values are still written.
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }

    /**
     * Captures a quoted key named secret, password, token, credential, code or otp, in any case,
     * together with its colon, and matches the string value after it. Only exact key names and
     * plain string values match, so "accessToken" or a numeric code is left as is.
     */
    private val redactPattern = Regex(
        """("(?:secret|password|token|credential|code|otp)"\s*:\s*)"[^"]*"""",
        RegexOption.IGNORE_CASE
    )
}
