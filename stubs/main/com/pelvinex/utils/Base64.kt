// Stand-in for the SDK's Base64 utility (com.pelvinex.utils), which lies outside this library:
// only decode, handed on to java.util.Base64.
package com.pelvinex.utils

object Base64 {
    /** Flag for the URL-safe alphabet ('-' and '_' in place of '+' and '/'). */
    const val URL_SAFE = 8

    /**
     * Decodes [str]; '=' padding is optional, as in JWT segments.
     */
    fun decode(str: String, flags: Int): ByteArray {
        val decoder = if (flags and URL_SAFE != 0) java.util.Base64.getUrlDecoder() else java.util.Base64.getDecoder()
        return decoder.decode(str)
    }
}
