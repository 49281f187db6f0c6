/*
 * Keeps the authentication session as one immutable snapshot in a MutableStateFlow and moves it
 * between IDLE, REFRESHING and LOGGED_IN while getting JWTs from AuthClient. getValidToken returns
 * a token held in memory if it is still valid long enough. Otherwise it claims REFRESHING with
 * compareAndSet, logs in up to three times and passes the AuthResult to handleLoginResult, which
 * writes the final state. refreshToken takes the same route with a one-time code, and authenticate
 * chains a token fetch, the challenge call, storage through CredentialGateway and setCredentials.
 * Credentials must first be placed in the snapshot by setCredentials, saveCredentials or
 * loadStoredCredentials, because getValidToken and the merchant accessors read them from there.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.CredentialsResult
import com.pelvinex.auth.RequestError
import com.pelvinex.auth.StoredCredential
import com.pelvinex.auth.TokenResult
import com.pelvinex.auth.logDebug
import com.pelvinex.auth.logTrace
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.updateAndGet
import retrofit2.HttpException

/**
 * Receives the starting snapshot, plus the scope that runs state logging and token fetches.
 */
internal class AuthFeature(
    initial: AuthSnapshot,
    private val authClient: AuthClient,
    private val secureStorage: CredentialGateway,
    private val scope: CoroutineScope,
) {

    /**
     * Holds the whole session state; every change goes through this flow by updateAndGet,
     * compareAndSet or tryEmit, and waiters in getValidToken observe it.
     */
    private val stateFlow = MutableStateFlow(initial)

    val state: AuthSnapshot
        get() = stateFlow.value

    /**
     * Throws IllegalStateException through error() while the snapshot has no credentials.
     */
    val merchantName: String
        get() = state.credentials?.merchantName
            ?: error("Trying to access merchantName before loading credentials")

    val currentMerchantId: String
        get() {
            val id = state.credentials?.credentialId ?: error("Trying to access currentMerchantId before setCredentials")
            // When matchesCredentialPattern accepts the id, only the text before the first "@" is used.
            // For example, "m1@x" gives "m1".
            return if (id.matchesCredentialPattern()) {
                id.split("@")[0]
            } else {
                id
            }
        }

    /**
     * Built on first use and shared by refreshToken and setCredentials, so the MOCK environment
     * always hands out the same instance.
     */
    private val mockToken: Jwt by lazy { createMockToken() }

    init {
        // Logs each emitted snapshot for as long as scope lives; StateFlow conflates, so quick
        // successive updates may log only the last one.
        stateFlow.onEach { logDebug("AuthFeature", "S: $it") }.launchIn(scope)
    }

    // -----------------------------
    // Public API
    // -----------------------------

    suspend fun getValidToken(minValidity: Int, catchNetworkErrors: Boolean = true): TokenResult<Jwt> = withContext(scope.coroutineContext) {
        // Switching to scope's context makes the login and state writes run in that context even
        // when the caller uses a different one.
        val currentToken = state.token
        if (currentToken != null && currentToken.isValidFor(minValidity)) {
            logTrace("AuthFeature", "(${hashCode()}) Getting jwt from memory")
            return@withContext TokenResult.Success(currentToken)
        }

        // Double-check: if another thread is refreshing, suspend until done
        logDebug("AuthFeature", "Checking if refreshing: ${stateFlow.value}")
        // A caller that finds a refresh in progress waits for it to end and then starts over. The
        // check above then picks up the new token, or, if that refresh failed and left IDLE, this
        // caller makes its own attempt.
        if (stateFlow.value.state == SessionState.REFRESHING) {
            stateFlow.first { it.state != SessionState.REFRESHING }
            return@withContext getValidToken(minValidity, catchNetworkErrors)
        }

        val snapshot = state
        // These requires throw IllegalArgumentException when credentials, userAgent or baseUrl are
        // missing.
        require(snapshot.credentials != null) { "Trying to get a valid token without credentials (S:$snapshot)" }
        require(snapshot.userAgent != null) { "Trying to get a valid token without user agent (S:$snapshot)" }
        require(snapshot.baseUrl != null) { "Trying to get a valid token without base url (S:$snapshot)" }

        // Login with credentials; mark as refreshing so concurrent callers wait for the result.
        // If another caller changed the state since it was read, start over instead.
        if (snapshot.state == SessionState.REFRESHING || !stateFlow.compareAndSet(snapshot, snapshot.copy(state = SessionState.REFRESHING))) {
            return@withContext getValidToken(minValidity, catchNetworkErrors)
        }

        // Gives up to three attempts; after tries 1 and 2 a retryable result repeats the login,
        // and after try 3 the last result is used whatever it is.
        var tries = 0
        var result: AuthResult

        do {
            tries++
            result = requestLogin(catchNetworkErrors) {
                // Uses the fields of snapshot, the value that compareAndSet replaced, so a
                // setCredentials call during the loop does not change this attempt.
                authClient.login(
                    snapshot.userAgent,
                    snapshot.credentials,
                )
            }
            logDebug("AuthFeature", "Login result: $result with try number $tries")
        } while (result.isRetryable() && tries < 3)

        // If the state left REFRESHING meanwhile, for example because setCredentials applied new
        // credentials, handleLoginResult discards this result.
        return@withContext handleLoginResult(result)
    }

    /**
     * Turns one network call into an AuthResult. Only IOException with catchNetworkErrors false
     * and CancellationException escape, and both first reset the state to IDLE, which releases
     * callers waiting on REFRESHING in getValidToken.
     */
    private suspend fun requestLogin(
        catchNetworkErrors: Boolean,
        function: suspend () -> Jwt,
    ): AuthResult {
        return try {
            AuthResult.Success(function())
        } catch (e: Exception) {
            when (e) {
                is IOException -> {
                    // With catchNetworkErrors true, a network failure becomes Cancelled. Otherwise the state
                    // goes back to IDLE and the IOException is rethrown to the caller.
                    return if (catchNetworkErrors) {
                        AuthResult.Cancelled
                    } else {
                        updateState { markIdle(it) }
                        throw e
                    }
                }

                is CancellationException -> {
                    // The reset comes before the rethrow, so cancellation still propagates and no
                    // waiter stays suspended on REFRESHING.
                    updateState { markIdle(it) }
                    throw e
                }

                is AuthException -> return AuthResult.GenericError(ApiErrorType.EMPTY_RESPONSE_ERROR)
                is HttpException -> return mapHttpError(e)
                else -> return AuthResult.GenericError(ApiErrorType.UNKNOWN_ERROR, e.message)
            }
        }
    }

    /**
     * Needs credentials in the snapshot already, since getValidToken throws
     * IllegalArgumentException without them. Because catchNetworkErrors is false, a login network
     * failure arrives as IOException and is reported as NetworkError.
     */
    suspend fun authenticate(
        readerModel: String,
        serialNumber: String,
        environment: Environment,
        supportsMultipleCredentials: Boolean,
    ): CredentialsResult {
        val token = try {
            when (val tokenResult = getValidToken(60, catchNetworkErrors = false)) {
                is TokenResult.Failure -> return CredentialsResult.Failure(tokenResult.error)
                is TokenResult.Success -> tokenResult.value
            }
        } catch (_: IOException) {
            return CredentialsResult.Failure(RequestError.NetworkError)
        }

        // Call the challenge API to create credentials
        val result = authClient.challenge(
            readerModel,
            serialNumber,
            token.token,
        ).onFailure { e ->
            logDebug("AuthFeature", "Failed to create credentials: ${e.message}")
            // Because onFailure is inline, this return leaves authenticate itself, so getOrThrow
            // runs only when the challenge succeeded.
            return if (e is IOException) {
                // Network failure
                CredentialsResult.Failure(RequestError.NetworkError)
            } else {
                CredentialsResult.Failure(
                    RequestError.GenericError(e.message ?: "Unknown error")
                )
            }
        }.getOrThrow()

        // Save the credentials to secure storage
        resetState()
        // The state was reset just before, dropping the old token; the new credential is then
        // stored under environment.name and applied with setCredentials, which builds a fresh
        // baseUrl and userAgent.
        secureStorage.save(
            StoredCredential(
                merchantName = result.merchantName,
                credentialId = result.id,
                credentialSecret = result.secret.toByteArray(),
                providerMode = environment.name,
            ),
            supportsMultipleCredentials,
        )
        setCredentials(
            Credentials(
                credentialId = result.id,
                credentialSecret = result.secret,
                providerMode = environment,
                merchantName = result.merchantName,
            )
        )
        return CredentialsResult.Success(
            merchantName = result.merchantName
        )
    }

    /**
     * Stores and applies credentials obtained elsewhere with no network call. Unlike authenticate
     * it does not reset first, so setCredentials alone decides whether the current token survives.
     */
    suspend fun saveCredentials(credentialId: String, credentialSecret: String, merchantName: String, environment: Environment) {
        // Migrated credentials are saved with supportsMultipleCredentials set to false.
        secureStorage.save(
            StoredCredential(
                merchantName = merchantName,
                credentialId = credentialId,
                credentialSecret = credentialSecret.toByteArray(),
                providerMode = environment.name
            ), false
        )
        setCredentials(
            Credentials(
                credentialId = credentialId,
                credentialSecret = credentialSecret,
                providerMode = environment,
                merchantName = merchantName,
            )
        )
        logDebug("AuthFeature", "Successfully migrated credentials for merchant: $merchantName")
    }

    suspend fun refreshToken(otp: String, environment: Environment): TokenResult<Jwt> {
        // MOCK returns the shared mock token without touching state or the network.
        if (environment == Environment.MOCK) {
            return TokenResult.Success(mockToken)
        }
        val s = stateFlow.value
        // Marks REFRESHING with updateState rather than compareAndSet, and takes the user agent
        // from the snapshot read on the line above.
        updateState { markRefreshing(s, environment, it) }

        // The client is pointed at the environment's URL before the refresh call is made.
        authClient.setBaseUrl(environment.buildBaseUrl())

        // With catchNetworkErrors true, a network failure ends as Cancelled and then NetworkError
        // rather than as an exception.
        val result = requestLogin(true) {
            authClient.refresh(otp)
        }

        return handleLoginResult(result)
    }

    /**
     * Applies the result only while the state is still REFRESHING. Success stores the token with
     * LOGGED_IN, and every other branch returns to IDLE with no token.
     */
    private suspend fun handleLoginResult(
        result: AuthResult,
    ): TokenResult<Jwt> {
        if (stateFlow.value.state != SessionState.REFRESHING) {
            // Login canceled (e.g. interrupted by a new login)
            logDebug("AuthFeature", "Ignoring login result ($result) because status is no longer REFRESHING (current: ${stateFlow.value.state})")
            return TokenResult.Failure(RequestError.GenericError("Token refresh was interrupted"))
        }

        return when (result) {
            AuthResult.Unauthorized -> {
                updateState { cancelRefresh(it) }
                TokenResult.Failure(RequestError.AuthenticationFailed)
            }
            is AuthResult.Success -> {
                updateState { markLoggedIn(result, it) }
                TokenResult.Success(result.token)
            }
            is AuthResult.StatusError -> {
                updateState { markFailed(it) }
                TokenResult.Failure(RequestError.GenericError("Error fetching token: ${result.statusCode} - ${result.message}"))
            }

            AuthResult.Cancelled -> {
                updateState { markInterrupted(it) }
                TokenResult.Failure(RequestError.NetworkError)
            }

            is AuthResult.GenericError -> {
                updateState { markGenericError(it) }
                TokenResult.Failure(RequestError.GenericError("Could not fetch token: ${result.errorType} - ${result.message}"))
            }
        }
    }

    /**
     * Not suspending, so it writes with tryEmit. It may first clear state for an environment
     * switch, then deals with a refresh in flight, then writes credentials, userAgent, baseUrl and
     * the chosen token in one emission.
     */
    fun setCredentials(credentials: Credentials) {
        logDebug("AuthFeature", "Setting credentials: $credentials")

        var s = stateFlow.value
        // Compared with equals, so credentials equal to the current ones count as unchanged and
        // can keep the token.
        val newCredentials = s.credentials != credentials
        val oldProviderMode = s.credentials?.providerMode
        val newProviderMode = credentials.providerMode

        // A switch of providerMode clears the token, credentials, userAgent and baseUrl before the
        // new credentials are applied, so nothing from the other environment survives.
        oldProviderMode?.takeIf { it != newProviderMode }?.let {
            logDebug("AuthFeature", "Provider mode change detected ($it -> $newProviderMode). Clearing existing state.")
            stateFlow.tryEmit(
                s.copy(
                    state = SessionState.IDLE,
                    token = null,
                    credentials = null,
                    userAgent = null,
                    baseUrl = null
                )
            )
        }

        when {
            // New credentials during a refresh drop the token and go to IDLE. This wakes waiters
            // in getValidToken and makes handleLoginResult ignore the running login's result.
            s.state == SessionState.REFRESHING && newCredentials -> {
                logDebug("AuthFeature", "Canceling token refresh to set new credentials")
                stateFlow.tryEmit(
                    s.copy(
                        state = SessionState.IDLE,
                        token = null,
                    )
                )
            }

            s.state == SessionState.REFRESHING -> {
                logDebug("AuthFeature", "Keeping token refresh in progress because credentials did not change")
            }
        }

        val baseUrl = credentials.providerMode.buildBaseUrl()

        // Re-read so that the emissions above are not overwritten by the older snapshot.
        s = stateFlow.value
        val userAgent = s.deviceInfo.buildUserAgent()
        val newS = s.copy(
            credentials = credentials,
            userAgent = userAgent,
            baseUrl = baseUrl,
            token = when {
                // MOCK always gets mockToken. Changed credentials get no token, so the next
                // getValidToken logs in. Unchanged credentials keep the current token.
                credentials.providerMode == Environment.MOCK -> mockToken
                newCredentials -> null
                else -> s.token
            },
        )
        val updated = stateFlow.tryEmit(newS)
        // MOCK skips the setBaseUrl call.
        if (credentials.providerMode != Environment.MOCK) {
            authClient.setBaseUrl(baseUrl)
        }
        require(updated) { "Update credentials was not possible" }
    }

    /**
     * Clears only the session state and token; credentials, userAgent and baseUrl stay.
     */
    suspend fun resetState() {
        updateState { markLoggedOut(it) }
    }

    /**
     * Returns true when a credential stored for environment.name is now active. Returns false when
     * nothing is stored or when any exception is thrown; the exception is logged and not rethrown.
     */
    suspend fun loadStoredCredentials(environment: Environment): Boolean {
        return try {
            val stored = secureStorage.load(environment.name)

            if (stored != null) {
                val candidate = Credentials(
                    credentialId = stored.credentialId,
                    credentialSecret = String(stored.credentialSecret, Charsets.UTF_8),
                    providerMode = environment,
                    merchantName = stored.merchantName,
                )

                // Loading the credential that is already set keeps its token instead of forcing a
                // new login.
                if (state.credentials == candidate) {
                    logDebug("AuthFeature", "Stored credential already active, skipping token invalidation")
                    logDebug("AuthFeature", "Successfully loaded stored credential for: ${stored.merchantName}")

                    return true
                }

                // Otherwise the token is dropped before the switch, so a token from the previous
                // credentials is not carried over.
                resetState()

                setCredentials(
                    candidate
                )
                logDebug("AuthFeature", "Successfully loaded stored credential for: ${stored.merchantName}")
                true
            } else {
                logDebug("AuthFeature", "No stored credentials found")
                false
            }
        } catch (e: Exception) {
            logDebug("AuthFeature", "Failed to load stored credential: ${e.message}")
            false
        }
    }

    // -----------------------------
    // Functional helpers
    // -----------------------------

    private suspend fun updateState(transform: (AuthSnapshot) -> AuthSnapshot): AuthSnapshot {
        // updateAndGet reruns transform until its compare-and-set succeeds, so a transform may run
        // more than once and must not have side effects.
        return stateFlow.updateAndGet(transform)
    }

    /**
     * isUnauthorized picks the HTTP failures that become Unauthorized, which handleLoginResult
     * reports as AuthenticationFailed; any other failure keeps its code and message as
     * StatusError.
     */
    private fun mapHttpError(e: HttpException): AuthResult {
        return if (e.isUnauthorized()) {
            AuthResult.Unauthorized
        } else {
            AuthResult.StatusError(e.code(), e.message())
        }
    }

    private fun createMockToken(): Jwt = Jwt("mock.jwt", 999999999)

    /**
     * markIdle, cancelRefresh, markFailed, markInterrupted, markGenericError and markLoggedOut
     * make the same change: IDLE with no token, with credentials, userAgent and baseUrl kept.
     */
    private fun markIdle(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null,
    )

    /**
     * Copies from newS, the current value inside updateAndGet, but builds userAgent from s, the
     * snapshot read before the update.
     */
    private fun markRefreshing(s: AuthSnapshot, environment: Environment, newS: AuthSnapshot): AuthSnapshot = newS.copy(
        state = SessionState.REFRESHING,
        userAgent = s.deviceInfo.buildUserAgent(),
        baseUrl = environment.buildBaseUrl(),
    )

    private fun cancelRefresh(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null,
    )

    /**
     * This is the only transition in this class that sets LOGGED_IN.
     */
    private fun markLoggedIn(result: AuthResult.Success, s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.LOGGED_IN,
        token = result.token,
    )

    private fun markFailed(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null
    )

    private fun markInterrupted(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null
    )

    private fun markGenericError(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null
    )

    private fun markLoggedOut(s: AuthSnapshot): AuthSnapshot = s.copy(
        state = SessionState.IDLE,
        token = null,
    )
}
