package com.pelvinex.auth.obfuscated

import com.pelvinex.utils.Base64
import java.nio.charset.Charset
import kotlinx.serialization.json.Json

/**
 * JWT payload parser.
 */
internal object JwtPayloadParser {
    /**
     * Requires three non-empty base64url segments; a token padded with '=' does not match.
     */
    private val jwtPattern = """^[a-zA-Z0-9\-_]+\.[a-zA-Z0-9\-_]+\.[a-zA-Z0-9\-_]+$""".toRegex()

    private val json = Json {
        // Claims not declared in JwtTokenPayload are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    /**
     * Parses [token] to retrieve its time to live and returns a [Jwt] object,
     * or null if [token] is not shaped like a JWT.
     *
     * @param token - JWT token
     */
    internal fun parseToken(token: String): Jwt? {
        return if (jwtPattern.containsMatchIn(token)) {
            val jwtPayload = Base64.decode(token.split(".")[1], Base64.URL_SAFE)
            val payloadContent = String(jwtPayload, Charset.defaultCharset())
            val parsedPayload = json.decodeFromString(JwtTokenPayload.serializer(), payloadContent)
            // exp 5000, iat 2000 gives 3000; no exp gives 0.
            val ttl = if (parsedPayload.exp != null) parsedPayload.exp - parsedPayload.iat else 0
            Jwt(
                token = token,
                validForSeconds = ttl
            )
        } else null
    }
}
