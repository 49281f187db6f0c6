// The library's example: logs in against the stand-in auth server (stubs/server) on loopback,
// sets up reader credentials, and makes one authenticated GET.
package com.pelvinex.auth.example

import com.pelvinex.auth.CredentialStore
import com.pelvinex.auth.SDKAuthProvider
import com.pelvinex.auth.StoredCredential
import com.pelvinex.auth.TokenResult
import com.pelvinex.auth.standin.AuthServerStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.Request

/** The credential store that a caller hands in; this one keeps credentials in memory. */
class InMemoryCredentialStore : CredentialStore {
    private val credentials = mutableMapOf<String, StoredCredential>()

    override suspend fun saveCredential(credential: StoredCredential, supportsMultipleCredentials: Boolean) {
        credentials[credential.providerMode] = credential
    }

    override suspend fun getCredential(providerMode: String): StoredCredential? = credentials[providerMode]
}

fun main() = runBlocking {
    AuthServerStandIn().use { server ->
        val otp = server.issueOtp("merchant-42", "Example Coffee")
        val okHttpClient = server.okHttpClient()
        val auth = SDKAuthProvider.createAuth(
            sdkVersion = "1.0.0",
            deviceId = "example-device",
            operatingSystem = System.getProperty("os.name"),
            operatingSystemVersion = System.getProperty("os.version"),
            model = "Example",
            manufacturer = "Example",
            credentialStore = InMemoryCredentialStore(),
            okHttpClient = okHttpClient,
        )
        val otpBoundary = auth.otpAuthBoundary
        println("Login: ${otpBoundary.login(otp, "TEST")}")
        println("Reader credentials: ${otpBoundary.setupReaderCredentials("ExampleReader", "SN-0001", "TEST")}")
        println("Merchant name: ${otpBoundary.activeMerchantName}")
        println("Merchant id: ${otpBoundary.activeMerchantId}")
        val jwt = auth.authJwtBoundary.jwtToken()
        println("JWT: ${(jwt as? TokenResult.Success)?.value ?: jwt}")
        val url = auth.authRetrofitBoundary.getAuthenticatedRetrofit().baseUrl().resolve("payments")!!
        auth.authJwtBoundary.getAuthenticatedOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            println("GET $url: ${it.code} ${it.body?.string()}")
        }
        // The library's clients share the caller's dispatcher; its idle threads would keep the JVM up.
        okHttpClient.dispatcher.executorService.shutdown()
    }
}
