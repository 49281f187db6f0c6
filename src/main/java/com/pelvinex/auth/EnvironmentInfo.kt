/*
 * Groups the SDK version with the operating system name and version.
 */
package com.pelvinex.auth

class EnvironmentInfo(
    val sdkVersion: String,
    val operatingSystem: String,
    val operatingSystemVersion: String,
)
