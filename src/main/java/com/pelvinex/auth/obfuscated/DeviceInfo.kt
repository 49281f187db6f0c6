/*
 * Device and SDK details used to build the user agent and the environment info.
 */
package com.pelvinex.auth.obfuscated

internal data class DeviceInfo(
    val sdkVersion: String,
    val deviceId: String,
    val operatingSystem: String,
    val operatingSystemVersion: String,
    val manufacturer: String,
    val model: String
)
