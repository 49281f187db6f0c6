/*
 * Groups a merchant name with a device id and secret.
 */
package com.pelvinex.auth.obfuscated

data class DeviceCredentials(val merchantName: String, val id: String, val secret: String)
