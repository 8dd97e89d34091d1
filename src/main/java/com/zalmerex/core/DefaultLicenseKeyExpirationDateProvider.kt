/*
 * Reads a license key's expiration timestamp in seconds and returns null when it is zero or
 * negative, otherwise a Date in milliseconds.
 */
package com.zalmerex.core

import java.util.Date

internal class DefaultLicenseKeyExpirationDateProvider : LicenseKeyExpirationDateProvider {

    @Throws(LicenseException::class)
    override fun expirationDateFor(licenseKey: String): Date? {
        val timestamp = ZalmeRex.getLicenseKeyExpirationTimestamp(licenseKey)
        if (timestamp <= 0) {
            return null
        }

        return Date(timestamp * 1000)
    }
}
