/*
 * Session states; AuthSnapshot uses IDLE when no state is given.
 */
package com.pelvinex.auth.obfuscated

enum class SessionState {
    IDLE,
    LOGGED_IN,
    REFRESHING,
}
