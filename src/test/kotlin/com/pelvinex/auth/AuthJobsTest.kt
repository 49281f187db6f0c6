/*
 * Tests each public job through one auth instance built by createAuth, with the local auth server
 * reached through its own OkHttpClient. Tests issue OTPs and key pairs straight on the server,
 * hand them to the library, and then check the merchant ids, names and tokens that come back. The
 * same InMemoryCredentialStore instance goes into createAuth, so a test can read back what the
 * library saved or plant a credential for it to load. stop() shuts the server down after each
 * test.
 */
package com.pelvinex.auth

import com.pelvinex.auth.example.InMemoryCredentialStore
import com.pelvinex.auth.standin.AuthServerStandIn
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET

/** One test a job, each through SDKAuthProvider.createAuth against the stand-in auth server. */
class AuthJobsTest {
    /**
     * Constructing the server already starts it listening on a free loopback port.
     */
    private val server = AuthServerStandIn()
    private val store = InMemoryCredentialStore()
    /**
     * The positional arguments are SDK version, device id, OS, OS version, model and manufacturer;
     * the environment info test reads back the first three.
     */
    private val auth = SDKAuthProvider.createAuth("1.2.3", "device-1", "Linux", "6.1", "M1", "Maker", store, server.okHttpClient())
    /**
     * The proxy in server.okHttpClient() carries this host to the local server, which answers any
     * path other than /login and /v2/keys with 200 only for a live bearer token, and with 401
     * otherwise.
     */
    private val paymentsUrl = "https://test.payments.example/payments"

    interface PaymentsApi {
        /**
         * The relative path resolves against the base URL of the Retrofit instance that the
         * library builds.
         */
        @GET("payments")
        fun payments(): Call<ResponseBody>
    }

    @AfterTest
    fun stop() = server.close()

    /**
     * Returns the key so that a test can reuse its id with a wrong secret.
     */
    private fun setKey(merchantId: String): AuthServerStandIn.ReaderKey =
        server.issueKey(merchantId, "Shop $merchantId", "M1", "SN1").also { auth.authBoundary.setCredentials(it.id, it.secret, "TEST") }

    /**
     * Closes the response and keeps only the status code and message, which is enough to tell a
     * server answer from the library's own error response.
     */
    private fun OkHttpClient.get(url: String) = newCall(Request.Builder().url(url).build()).execute().use { it.code to it.message }

    private fun Retrofit.getPayments() = create(PaymentsApi::class.java).payments().execute().code()

    @Test
    fun `OTP login`() = runBlocking {
        val otp = auth.otpAuthBoundary
        // Each OTP works once, because the server removes it on login; an unknown code gets a
        // server 401, which maps to AuthenticationFailed.
        assertEquals(TokenResult.Success(Unit), otp.login(server.issueOtp("m1", "Shop"), "TEST"))
        assertEquals(TokenResult.Failure(RequestError.AuthenticationFailed), otp.login("wrong", "TEST"))
        // A lowercase mode name throws instead of returning a failure result.
        assertFailsWith<IllegalStateException> { otp.login("any", "test") }
        // Built without a store or client, the instance logs in under MOCK with any code and never
        // reaches the server.
        val offline = SDKAuthProvider.createAuth("1", "d", "os", "1", "m", "x")
        assertEquals(TokenResult.Success(Unit), offline.otpAuthBoundary.login("any", "MOCK"))
    }

    @Test
    fun `reader credential setup`() = runBlocking {
        val otp = auth.otpAuthBoundary
        otp.login(server.issueOtp("m1", "Shop"), "TEST")
        // Setup posts to /v2/keys with the login token, and the server builds the key id as
        // merchant@model:serial, which is why the stored id is m1@M1:SN1.
        assertEquals(CredentialsResult.Success("Shop"), otp.setupReaderCredentials("M1", "SN1", "TEST"))
        assertEquals("m1@M1:SN1", store.getCredential("TEST")?.credentialId)
        assertEquals("m1", otp.activeMerchantId)
        // The server's 400 errorDescription comes back word for word inside GenericError.
        assertEquals(
            CredentialsResult.Failure(RequestError.GenericError("readerSerial must not be blank")),
            otp.setupReaderCredentials("M1", "", "TEST"),
        )
    }

    @Test
    fun `stored credential load`() = runBlocking {
        val key = server.issueKey("m2", "Bakery", "M1", "SN2")
        // Plants a credential as an earlier setup would have saved it; the secret is stored as
        // bytes.
        store.saveCredential(StoredCredential("Bakery", key.id, key.secret.toByteArray(), "TEST"))
        assertTrue(auth.otpAuthBoundary.loadStoredCredential("TEST"))
        assertEquals("m2", auth.otpAuthBoundary.activeMerchantId)
        assertIs<TokenResult.Success<String>>(auth.authJwtBoundary.jwtToken())
        // LIVE has no entry in the store, so nothing loads.
        assertFalse(auth.otpAuthBoundary.loadStoredCredential("LIVE"))
    }

    @Test
    fun `credential migration`() = runBlocking {
        val key = server.issueKey("m3", "Deli", "M1", "SN3")
        auth.otpAuthBoundary.migrateCredentials(key.id, key.secret, "Deli", "TEST")
        // The token comes from the Retrofit boundary, which shows that the migrated credentials
        // reach every boundary.
        assertIs<TokenResult.Success<String>>(auth.authRetrofitBoundary.jwtToken())
        assertEquals("Deli", auth.otpAuthBoundary.activeMerchantName)
        assertEquals("m3", auth.otpAuthBoundary.activeMerchantId)
    }

    @Test
    fun `credentials and JWT tokens`() = runBlocking {
        val jwt = auth.authJwtBoundary
        val key = setKey("m4")
        assertEquals("m4", auth.authBoundary.getCurrentMerchantId())
        // Server tokens last an hour, which outlasts the five-minute need, so the next call
        // returns the cached token. After invalidation a new login yields a different token,
        // because the server appends a random last segment.
        val first = jwt.jwtToken(5, TimeUnit.MINUTES)
        assertIs<TokenResult.Success<String>>(first)
        assertEquals(first, jwt.jwtToken())
        jwt.invalidateToken()
        assertNotEquals(first, jwt.jwtToken())
        jwt.setCredentials(key.id, "wrong", "TEST")
        assertEquals(TokenResult.Failure(RequestError.AuthenticationFailed), jwt.jwtToken())
    }

    @Test
    fun `authenticated clients`() {
        // The client is built before any credentials exist. The 401 message is the library's own
        // text, and after setKey the same client succeeds, so it reads credentials at request
        // time.
        val client = auth.authJwtBoundary.getAuthenticatedOkHttpClient()
        assertEquals(401 to "Authentication failed, could not get JWT token", client.get(paymentsUrl))
        setKey("m5")
        assertEquals(200 to "OK", client.get(paymentsUrl))
        assertEquals(200, auth.authRetrofitBoundary.getAuthenticatedRetrofit().getPayments())
        val seen = CopyOnWriteArrayList<String?>()
        // Records the Authorization header of the request that produced each response; each of the
        // two Retrofit calls below adds one entry.
        val extra = Interceptor { chain -> chain.proceed(chain.request()).also { seen += it.request.header("Authorization") } }
        assertEquals(200, auth.authRetrofitBoundary.createNewAuthenticatedRetrofit(listOf(extra)).getPayments())
        assertEquals(200, auth.otpAuthBoundary.createNewAuthenticatedRetrofit(listOf(extra)).getPayments())
        assertEquals(2, seen.count { it!!.startsWith("Bearer ") })
        // Revoking makes the cached token get a 401, and the assertion expects the client to
        // recover with a new token.
        server.revokeTokens()
        assertEquals(200 to "OK", client.get(paymentsUrl))
    }

    @Test
    fun `environment info`() {
        val info = auth.authRetrofitBoundary.getEnvironmentInfo()
        assertEquals(listOf("1.2.3", "Linux", "6.1"), listOf(info.sdkVersion, info.operatingSystem, info.operatingSystemVersion))
    }

    @Test
    fun logging() = runBlocking {
        // The logger is global, so it is restored in finally to keep other tests unaffected.
        val previous = AuthLogger.logger
        val events = CopyOnWriteArrayList<LogEvent>()
        class Recorder(level: LogLevel) : AuthLogger(level) {
            override fun consume(event: LogEvent) { events += event }
        }
        try {
            AuthLogger.logger = Recorder(LogLevel.WARN)
            // At WARN, the info message is dropped; filtering on source "Test" leaves out any
            // events the library logs itself.
            logInfo("Test", "below")
            logWarn("Test", "at")
            logError("Test", "above")
            assertEquals(listOf("at", "above"), events.filter { it.source == "Test" }.map { it.message })
            AuthLogger.logger = Recorder(LogLevel.DEBUG)
            auth.otpAuthBoundary.login(server.issueOtp("m6", "Shop"), "TEST")
            setKey("m6")
            auth.authJwtBoundary.jwtToken()
            // At DEBUG, logged request bodies show the OTP code and the key secret only as "***".
            val bodies = events.map { it.message }.filter { "JSON Body" in it }
            assertTrue(bodies.any { """{"code":"***"}""" in it }, "$bodies")
            assertTrue(bodies.any { """"secret":"***"""" in it }, "$bodies")
        } finally {
            AuthLogger.logger = previous
        }
    }
}
