// Stand-in for the payments auth server, a sign-in service that can't be had here. It serves TLS on
// loopback and holds only what the library calls: POST /login (OTP or key pair), POST /v2/keys, and
// a bearer-checked answer on any other path. Compiled for the example and the tests only.
package com.pelvinex.auth.standin

import com.pelvinex.auth.obfuscated.ServerEnvironment
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class AuthServerStandIn : Closeable {
    /** A key pair that the server created for a merchant's reader. */
    data class ReaderKey(val id: String, val secret: String)

    private class Merchant(val id: String, val name: String)
    private class Session(val merchant: Merchant, val expiresAt: Long)

    private val random = SecureRandom()
    private val otps = ConcurrentHashMap<String, Merchant>()
    private val keys = ConcurrentHashMap<String, Pair<String, Merchant>>()
    private val sessions = ConcurrentHashMap<String, Session>()

    private val certificate = HeldCertificate.Builder().apply {
        ServerEnvironment.entries.forEach { addSubjectAlternativeName(it.baseUrl.toHttpUrl().host) }
    }.build()
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()

    private val server = MockWebServer().apply {
        protocols = listOf(Protocol.HTTP_1_1)
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek() else answer(request)
        }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    /**
     * The setting that points the library at this machine: the stand-in as an HTTP proxy for the
     * server hosts, and trust of its certificate. Hand it to createAuth's okHttpClient parameter.
     */
    fun okHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)))
        .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
        .build()

    /** Issues a single-use OTP that logs in as the given merchant. */
    fun issueOtp(merchantId: String, merchantName: String): String =
        newSecret().also { otps[it] = Merchant(merchantId, merchantName) }

    /** Creates a key pair for a merchant's reader, as POST /v2/keys does. */
    fun issueKey(merchantId: String, merchantName: String, readerModel: String, readerSerial: String): ReaderKey =
        ReaderKey("$merchantId@$readerModel:$readerSerial", newSecret()).also {
            keys[it.id] = it.secret to Merchant(merchantId, merchantName)
        }

    /** Revokes every token issued so far, so their next use gets a 401. */
    fun revokeTokens() = sessions.clear()

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse = when (request.method to request.path) {
        "POST" to "/login" -> login(jsonBody(request))
        "POST" to "/v2/keys" -> createKeys(request)
        else -> bearer(request)?.let { json(200, buildJsonObject { put("merchantId", it.id) }) } ?: apiError(401, "Invalid token")
    }

    private fun login(body: JsonObject): MockResponse {
        val merchant = body.string("code")?.let { otps.remove(it) }
            ?: body.string("id")?.let { keys[it] }?.takeIf { it.first == body.string("secret") }?.second
            ?: return MockResponse().setResponseCode(401)
        return json(200, buildJsonObject { put("token", newToken(merchant)) })
    }

    private fun createKeys(request: RecordedRequest): MockResponse {
        val merchant = bearer(request) ?: return apiError(401, "Invalid token")
        val body = jsonBody(request)
        val model = body.string("readerModel").orEmpty()
        val serial = body.string("readerSerial").orEmpty()
        if (model.isBlank()) return apiError(400, "readerModel must not be blank")
        if (serial.isBlank()) return apiError(400, "readerSerial must not be blank")
        val key = issueKey(merchant.id, merchant.name, model, serial)
        return json(200, buildJsonObject {
            put("data", buildJsonObject {
                put("merchantName", merchant.name)
                put("id", key.id)
                put("secret", key.secret)
            })
        })
    }

    private fun bearer(request: RecordedRequest): Merchant? {
        val session = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return null
        return session.merchant.takeIf { session.expiresAt > now() }
    }

    /** Three base64url segments; the payload holds sub, iat and exp, valid for an hour. */
    private fun newToken(merchant: Merchant): String {
        val iat = now()
        val payload = buildJsonObject { put("sub", merchant.id); put("iat", iat); put("exp", iat + 3600) }
        val token = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString()).joinToString(".") {
            base64Url(it.toByteArray())
        } + "." + newSecret()
        sessions[token] = Session(merchant, iat + 3600)
        return token
    }

    private fun apiError(code: Int, description: String) = json(code, buildJsonObject {
        put("error", buildJsonObject {
            put("errorCode", code)
            put("errorOrigin", "auth")
            put("errorDescription", description)
            put("errorDeveloperDescription", description)
        })
        put("status", "ERROR")
    })

    private fun json(code: Int, body: JsonObject) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun jsonBody(request: RecordedRequest) = Json.parseToJsonElement(request.body.readUtf8()).jsonObject

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content

    private fun newSecret() = base64Url(ByteArray(24).also { random.nextBytes(it) })

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun now() = System.currentTimeMillis() / 1000
}
