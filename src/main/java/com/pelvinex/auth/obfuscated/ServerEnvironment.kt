package com.pelvinex.auth.obfuscated

enum class ServerEnvironment(private val hostName: String) {
    Live("api.payments.example"),
    LiveFixed("fixed.api.payments.example"),
    Test("test.payments.example"),
    TestFixed("fixed.test.payments.example"),
    Mock("mock-url"),
    ;

    /**
     * Always https. hostName carries no scheme or slash, so the path added by buildBaseUrl
     * supplies the separator.
     */
    val baseUrl: String get() = "https://$hostName"
}
