/*
 * Wires the authentication stack together from device details, an optional credential store and an
 * optional host HTTP client. A base client limited to TLS 1.2, with request logging, serves the
 * server gateway. The token manager is built on that gateway and on a persistence gateway. A
 * second client derived from the base adds timeouts and the token interceptor. All the boundaries
 * share one token manager, so credentials set through one are seen by the others. Each property
 * uses the ones declared above it, so declaration order matters.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.AuthJwtBoundary
import com.pelvinex.auth.CredentialStore
import com.pelvinex.auth.AuthRetrofitBoundary
import com.pelvinex.auth.OtpAuthBoundary
import com.pelvinex.auth.SDKAuthProvider
import com.pelvinex.auth.logDebug
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import okio.Buffer

internal class DefaultAuthProvider(
    sdkVersion: String,
    deviceId: String,
    operatingSystem: String,
    operatingSystemVersion: String,
    model: String,
    manufacturer: String,
    credentialStore: CredentialStore?,
    okHttpClient: OkHttpClient?
) : SDKAuthProvider {

    /**
     * Starting from the host client's builder keeps its other settings. connectionSpecs then
     * replaces its specs, leaving TLS 1.2 as the only version and no cleartext spec.
     */
    private val authClient: OkHttpClient = run {
        val builder = okHttpClient?.newBuilder() ?: OkHttpClient.Builder()
        builder
            .connectionSpecs(
                listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()
                )
            )
            .addInterceptor { chain ->
                val request = chain.request()
                logRequest(request)
                chain.proceed(request)
            }
            .build()
    }
    /**
     * The gateway gets the client without the auth interceptor, so token requests are not
     * themselves sent through the token interceptor.
     */
    private val gateway = AuthServerGateway(
        CoroutineScope(Dispatchers.IO),
        JsonConfig.createConverterFactory(),
        authClient
    )
    /**
     * Without a host store, a gateway is used that saves nothing and loads null.
     */
    private val credentialGateway: CredentialGateway = if (credentialStore != null) {
        CredentialStoreGateway(credentialStore)
    } else {
        NullCredentialStore()
    }
    /**
     * The token manager uses a Default-dispatcher scope, while the gateway uses its own IO scope;
     * both scopes are created here.
     */
    private val tokenManager = AuthFeature(
        AuthSnapshot(
            DeviceInfo(
                sdkVersion,
                deviceId,
                operatingSystem,
                operatingSystemVersion,
                model = model,
                manufacturer = manufacturer
            )
        ),
        gateway,
        credentialGateway,
        CoroutineScope(Dispatchers.Default)
    )
    private val authInterceptor = AuthInterceptor(tokenManager)

    /**
     * Derived from authClient, this client inherits the TLS spec and the logging interceptor. The
     * auth interceptor is added after logging, so the logged request does not yet carry the
     * User-Agent or Authorization headers. The 70-second call timeout covers both proceed attempts
     * made inside the interceptor.
     */
    private val httpClient: OkHttpClient = authClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(70, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .build()

    // Create boundary adapters
    override val authBoundary = AuthBoundaryAdapter(tokenManager)
    /**
     * Each boundary below receives the authenticated client. The OTP and Retrofit boundaries each
     * get their own converter factory.
     */
    private val jwtBoundary = JwtAuthBoundaryImpl(tokenManager, httpClient)
    private val otpBoundary = OtpAuthBoundaryImpl(
        tokenManager,
        httpClient,
        JsonConfig.createConverterFactory()
    )
    private val retrofitBoundary = AuthRetrofitBoundaryImpl(
        tokenManager,
        httpClient,
        JsonConfig.createConverterFactory()
    )

    /**
     * These getters return the same instances on every access.
     */
    override val authJwtBoundary: AuthJwtBoundary get() {
        return jwtBoundary
    }

    override val otpAuthBoundary: OtpAuthBoundary get() {
        return otpBoundary
    }

    override val authRetrofitBoundary: AuthRetrofitBoundary get() {
        return retrofitBoundary
    }

    // Concrete boundary implementations
    internal fun getAuthBoundaryImpl(): AuthBoundaryAdapter = authBoundary
    internal fun getJwtBoundaryImpl(): JwtAuthBoundaryImpl = jwtBoundary
    internal fun getOtpBoundaryImpl(): OtpAuthBoundaryImpl = otpBoundary
    internal fun getRetrofitBoundaryImpl(): AuthRetrofitBoundaryImpl = retrofitBoundary

    /**
     * Every request is logged with its method and URL, but only a JSON body is read. Values under
     * sensitive keys are masked before the body is logged.
     */
    private fun logRequest(request: Request) {
        val body = request.body
        if (body == null) {
            logDebug("SDKAuthProvider", "Request ${request.method} ${request.url} (no body)")
            return
        }
        val contentType = body.contentType()
        // A missing content type counts as non-JSON. Types such as application/problem+json have a
        // subtype other than "json" and are skipped too.
        if (contentType?.subtype != "json") {
            logDebug("SDKAuthProvider", "Request ${request.method} ${request.url} (non-JSON body)")
            return
        }
        try {
            val buffer = Buffer()
            // The body is copied into a buffer so it can be read as text; the request passed on is
            // the original one.
            body.writeTo(buffer)
            val charset = contentType.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            val raw = buffer.readString(charset)
            // Group 1 holds the quoted key and its colon, so {"otp": "1234"} is logged as {"otp":
            // "***"}.
            val sanitized = JsonConfig.getRedactPattern().replace(raw) { match ->
                "${match.groupValues[1]}\"***\""
            }
            logDebug("SDKAuthProvider", "Request ${request.method} ${request.url} JSON Body: $sanitized")
        } catch (e: Exception) {
            logDebug(
                "SDKAuthProvider",
                "Request ${request.method} ${request.url} (failed to read JSON body: ${e.message})"
            )
        }
    }

}
