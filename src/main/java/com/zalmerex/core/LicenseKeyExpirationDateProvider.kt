package com.zalmerex.core

import java.util.Date

/**
 * Stand-in for the absent native engine: gives the expiry date of a licence key.
 */
interface LicenseKeyExpirationDateProvider {
    @Throws(LicenseException::class)
    fun expirationDateFor(licenseKey: String): Date?
}
