/*
 * Declaration order sets the ordinals, so reordering changes any value derived from an ordinal.
 */
package com.pelvinex.auth.obfuscated

enum class Environment {
    UNKNOWN, MOCK, TEST, LIVE, JUNGLE, TEST_FIXED, LIVE_FIXED
}
