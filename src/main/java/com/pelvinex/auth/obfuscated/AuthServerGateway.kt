/*
 * Talks to the auth server over Retrofit. challenge sends a reader's model and serial number with
 * a bearer token and returns DeviceCredentials or a failure inside a Result. login and refresh
 * send stored credentials or a one-time code and decode the returned token into a Jwt, throwing
 * when that fails. All three calls read the shared retrofit and api pair, which setBaseUrl builds
 * and replaces.
 */
package com.pelvinex.auth.obfuscated

import com.pelvinex.auth.logError
import com.pelvinex.auth.logWarn
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Every network call goes through retrofit and api, which only setBaseUrl assigns, so setBaseUrl must run
 * before challenge, login or refresh.
 */
internal class AuthServerGateway(
    private val scope: CoroutineScope,
    private val converterFactory: Converter.Factory,
    private val okHttpClient: OkHttpClient,
    private val baseUrlOverride: String? = null
) : AuthClient {
    /**
     * Reading this before setBaseUrl throws UninitializedPropertyAccessException, which challenge
     * does not catch.
     */
    private lateinit var retrofit: Retrofit
    private lateinit var api: AuthApi

    override suspend fun challenge(
        readerModel: String,
        readerSerialNumber: String,
        token: String
    ): Result<DeviceCredentials> =
        try {
            val response = api.createKeys(
                "Bearer $token", CreateCredentialRequest(
                    readerModel = readerModel,
                    readerSerial = readerSerialNumber
                )
            )
            handleVerifyResponse(response)
        } catch (ex: IOException) {
            Result.failure(ex)
        } catch (ex: IllegalStateException) {
            Result.failure(ex)
        }


    private fun handleVerifyResponse(response: Response<CreateReaderCredentialsResponse>): Result<DeviceCredentials> {
        if (!response.isSuccessful) {
            // The error body can be read only once, so it is kept as a string for both the log
            // line and the parse.
            val errorBody = response.errorBody()?.string()
            logWarn("AuthServerGateway", "Unexpected response: ${response.code()} - $errorBody")
            val errorResponse = if (!errorBody.isNullOrBlank()) {
                // The error JSON is decoded with the same converter factory as normal replies,
                // through the current retrofit instance.
                val responseConverter = retrofit.responseBodyConverter<ApiErrorResponse>(
                    ApiErrorResponse::class.java,
                    emptyArray()
                )
                try {
                    // The converter takes a ResponseBody, so the saved string is wrapped back into
                    // a JSON body.
                    responseConverter.convert(
                        errorBody.toResponseBody("application/json".toMediaTypeOrNull())
                    )
                } catch (ex: IOException) {
                    logError("AuthServerGateway", "Failed to parse error response: $ex")
                    null
                } catch (ex: SerializationException) {
                    logError("AuthServerGateway", "Failed to parse error response: $ex")
                    null
                }
            } else {
                null
            }

            // A blank body, an unparseable body or a missing description all give the message
            // "Unknown error".
            return Result.failure(
                IllegalStateException(
                    errorResponse?.error?.errorDescription ?: "Unknown error"
                )
            )
        }
        val body = response.body()
        val data = body?.data
        // A successful status with no body or no data still fails.
        return if (data != null) {
            Result.success(DeviceCredentials(data.merchantName, data.credentialId, data.credentialSecret))
        } else {
            Result.failure(IllegalStateException("Could not get verify credentials"))
        }
    }

    override suspend fun login(userAgent: String, credentials: Credentials): Jwt =
        withContext(scope.coroutineContext) {
            api
                .login(userAgent, credentials.let { LoginRequest(it.credentialId, it.credentialSecret) })
                .parseStatusResponse()
        }

    override suspend fun refresh(otp: String): Jwt =
        withContext(scope.coroutineContext) {
            // This uses the login overload that takes a PlainOtpRequest and no user agent.
            api
                .login(PlainOtpRequest(otp))
                .parseStatusResponse()
        }

    private fun Response<LoginResponse>.parseStatusResponse(): Jwt {
        if (!isSuccessful) {
            val code = code()
            val body = errorBody()
            logWarn("AuthServerGateway", "Unexpected response: $code - ${body?.string()}")
            // The thrown HttpException carries the whole response, so callers can read the status
            // code.
            throw HttpException(this)
        }

        val token = body()?.token
        if (token != null) {
            // A token that JwtPayloadParser cannot parse is treated the same as a missing token.
            return JwtPayloadParser.parseToken(token)
                ?: throw AuthException()
        } else {
            throw AuthException()
        }
    }

    override fun setBaseUrl(url: String) {
        val baseUrl = baseUrlOverride ?: url
        // retrofit.baseUrl() returns a normalized HttpUrl. If url is written differently from its
        // normalized form, this comparison never matches, and retrofit is rebuilt on every call.
        val currentUrl = if (::retrofit.isInitialized) retrofit.baseUrl().toString() else null
        // Retrofit is rebuilt only when the effective base URL changes; baseUrlOverride, when
        // set, always wins over url.
        if (currentUrl != baseUrl) {
            // Retrofit.Builder rejects a base URL whose path does not end in a slash.
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(converterFactory)
                .build()
            // api is recreated at the same time, so it always uses the current retrofit instance.
            api = retrofit.create(AuthApi::class.java)
        }
    }
}
