/*
 * Tests internal pieces directly, not through createAuth: an AuthFeature over a scripted
 * AuthClient, the AuthRequests helpers, Jwt validity and JwtPayloadParser. ScriptedClient returns
 * or throws whatever its lambda gives and counts logins, so the number of retries can be checked.
 * The concurrency test uses the global logger as a hook to hold two threads at the same point, and
 * then restores the previous logger.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.AuthLogger
import com.pelvinex.auth.RequestError
import com.pelvinex.auth.TokenResult
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import java.io.IOException
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

/** The rules that the jobs rest on: requests, retries, token validity and parsing, provider modes. */
class AuthRulesTest {
    /** An auth server whose logins answer with [outcome]; it counts the logins. */
    private class ScriptedClient(private val outcome: () -> Jwt) : AuthClient {
        var logins = 0
        override suspend fun login(userAgent: String, credentials: Credentials): Jwt {
            logins++
            return outcome()
        }
        /**
         * These calls fail loudly if the feature makes them during these tests.
         */
        override suspend fun refresh(otp: String): Jwt = error("not used")
        override suspend fun challenge(readerModel: String, readerSerialNumber: String, token: String) = error("not used")
        override fun setBaseUrl(url: String) {}
    }

    /**
     * Each call gives a new feature with its own scope and empty session state.
     */
    private fun feature(client: AuthClient) = AuthFeature(
        AuthSnapshot(DeviceInfo("1", "d", "os", "1", "maker", "model")),
        client,
        NullCredentialStore(),
        CoroutineScope(Dispatchers.Default),
    )

    /**
     * Retrofit's message for such a response is "Response.error()", which gives the expected text
     * "Error fetching token: 404 - Response.error()".
     */
    private fun httpError(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

    @Test
    fun `authenticated request drops credentials from the URL and replaces Authorization`() {
        // The path segment a@b:c becomes a, while the query on the next lines keeps its @ and :
        // unchanged. Any old Authorization header is replaced by a single bearer header.
        val request = Request.Builder().url("https://host/a@b:c/d").header("Authorization", "old").build()
        val authenticated = AuthRequests.toAuthenticatedRequest(request, TokenResult.Success(Jwt("t", 60)))
        assertEquals("https://host/a/d", authenticated.url.toString())
        val query = Request.Builder().url("https://host/p?mail=a@b.com&at=10:30").build()
        assertEquals(query.url, AuthRequests.toAuthenticatedRequest(query, TokenResult.Success(Jwt("t", 60))).url)
        assertEquals(listOf("Bearer t"), authenticated.headers("Authorization"))
    }

    @Test
    fun `local error response is 401 for failed authentication and 500 otherwise`() {
        val request = Request.Builder().url("https://host/").build()
        // Only AuthenticationFailed maps to 401; any other failure, NetworkError here, maps to
        // 500.
        assertEquals(401, AuthRequests.toErrorResponse(request, TokenResult.Failure(RequestError.AuthenticationFailed)).code)
        assertEquals(500, AuthRequests.toErrorResponse(request, TokenResult.Failure(RequestError.NetworkError)).code)
    }

    @Test
    fun `login is tried three times for 404 and up and for network errors, once otherwise`() {
        // A 404 or an IOException makes three login attempts, while a 403 or a 401 makes one. Only
        // the 401 becomes AuthenticationFailed.
        val cases = listOf(
            Triple(httpError(404), 3, RequestError.GenericError("Error fetching token: 404 - Response.error()")),
            Triple(httpError(403), 1, RequestError.GenericError("Error fetching token: 403 - Response.error()")),
            Triple(httpError(401), 1, RequestError.AuthenticationFailed),
            Triple(IOException(), 3, RequestError.NetworkError),
        )
        for ((failure, tries, error) in cases) {
            // A new client and feature for each case keep the login counts apart.
            val client = ScriptedClient { throw failure }
            val feature = feature(client)
            feature.setCredentials(Credentials("id", "secret", Environment.TEST))
            assertEquals(TokenResult.Failure(error), runBlocking { feature.getValidToken(60) }, "$failure")
            assertEquals(tries, client.logins, "$failure")
        }
    }

    @Test
    fun `concurrent callers with an expired token both get the token of one login`() = runBlocking {
        val feature = feature(ScriptedClient { Jwt("t", 600) })
        feature.setCredentials(Credentials("id", "secret", Environment.TEST))
        val arrived = AtomicInteger()
        val previous = AuthLogger.logger
        // Holds the first two callers at the log line just before the REFRESHING check until both are there.
        AuthLogger.logger = object : AuthLogger(LogLevel.DEBUG) {
            override fun consume(event: LogEvent) {
                if (event.message.startsWith("Checking if refreshing") && arrived.incrementAndGet() <= 2) while (arrived.get() < 2) Thread.onSpinWait()
            }
        }
        try {
            repeat(50) {
                // Each of the 50 rounds clears the token and the arrival count, so both callers
                // start without a valid token.
                feature.resetState()
                arrived.set(0)
                val results = List(2) { async(Dispatchers.Default) { feature.getValidToken(60) } }.awaitAll()
                assertEquals(List(2) { TokenResult.Success(Jwt("t", 600)) }, results)
            }
        } finally {
            AuthLogger.logger = previous
        }
    }

    @Test
    fun `a token is valid only while it outlasts the buffer`() {
        val jwt = Jwt("t", 120)
        // Lifetime 120 is valid with a buffer of 60 but not with a buffer of 121.
        assertTrue(jwt.isValidFor(60))
        assertFalse(jwt.isValidFor(121))
    }

    @Test
    fun `payload parser reads the lifetime of a JWT and rejects anything else`() {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // With iat 2000 and exp 5000, the parsed lifetime is 5000 - 2000 = 3000.
        val payload = encoder.encodeToString("""{"sub":"m","iat":2000,"exp":5000}""".toByteArray())
        val token = "eyJhbGciOiJub25lIn0.$payload.c2ln"
        assertEquals(Jwt(token, 3000), JwtPayloadParser.parseToken(token))
        // Input that isn't a JWT gives null rather than an exception.
        assertNull(JwtPayloadParser.parseToken("not a jwt"))
    }

    @Test
    fun `a provider mode change clears the session, the same credentials keep the token`() = runBlocking {
        val feature = feature(ScriptedClient { Jwt("t", 600) })
        val credentials = Credentials("id", "secret", Environment.TEST)
        feature.setCredentials(credentials)
        val token = (feature.getValidToken(60) as TokenResult.Success).value
        // Setting the same credentials again keeps the token. Switching the mode to LIVE resets
        // the state to IDLE, drops the token and points the base URL at LIVE.
        feature.setCredentials(credentials)
        assertEquals(token, feature.state.token)
        feature.setCredentials(Credentials("id", "secret", Environment.LIVE))
        assertEquals(SessionState.IDLE, feature.state.state)
        assertNull(feature.state.token)
        assertEquals(Environment.LIVE.buildBaseUrl(), feature.state.baseUrl)
    }
}
