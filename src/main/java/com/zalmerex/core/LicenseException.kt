package com.zalmerex.core

/**
 * Stand-in for the absent native engine: raised when the licence check refuses.
 */
class LicenseException(message: String) : Exception(message)
