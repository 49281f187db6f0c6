/*
 * Declares Retrofit suspend calls for logging in and creating keys; each returns the raw Response,
 * so callers check the status and body themselves.
 */
package com.pelvinex.auth.obfuscated

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface AuthApi {

    @Headers("Content-Type: application/json")
    @POST("/login")
    suspend fun login(
        @Header("User-Agent") userAgent: String,
        @Body loginRequest: LoginRequest
    ): Response<LoginResponse>

    /**
     * This login overload sends a PlainOtpRequest without the User-Agent or fixed JSON
     * content-type headers.
     */
    @POST("/login")
    suspend fun login(
        @Body plainOtpRequest: PlainOtpRequest
    ): Response<LoginResponse>

    /**
     * The token is sent as the exact Authorization value.
     */
    @POST("/v2/keys")
    suspend fun createKeys(
        @Header("Authorization") jwtToken: String,
        @Body requestBody: CreateCredentialRequest
    ): Response<CreateReaderCredentialsResponse>
}
