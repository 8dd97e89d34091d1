/*
 * Holds the outcome of an operation as either an error map or a result map, built only through the
 * companion factories. Callers check isError, then turn the matching map into JSON with Gson.
 */
package com.zalmerex.scanflow

import com.google.gson.Gson

class PromiseResult private constructor(
    @JvmField val isError: Boolean = false,
    @JvmField val error: HashMap<String, String>? = null,
    @JvmField val result: HashMap<String, Any>? = null
) {

    /**
     * Returns null when there is no result map, as after resolve() with no arguments; a new Gson
     * is created on each call.
     */
    fun resultAsJSON(): String? {
        if (result != null) {
            return Gson().toJson(result)
        }
        return null
    }

    fun errorAsJSON(): String? {
        if (error != null) {
            return Gson().toJson(error)
        }
        return null
    }

    companion object {
        // For resolving with no result
        internal fun resolve(): PromiseResult {
            return PromiseResult(isError = false)
        }

        // For resolving with results
        internal fun resolve(result: HashMap<String, Any>): PromiseResult {
            return PromiseResult(isError = false, result = result)
        }

        // For rejecting with just code and message
        internal fun reject(errorCode: String, errorMessage: String?): PromiseResult {
            // Fills four fixed keys so the error always has the same fields; a null message
            // becomes an empty string.
            val error = hashMapOf<String, String>().apply {
                put("code", errorCode)
                put("message", errorMessage ?: "")
                put("recovery_message", "")
                put("underlying_error", "")
            }
            return PromiseResult(isError = true, error = error)
        }

        // For rejecting with full error info
        internal fun reject(error: HashMap<String, String>): PromiseResult {
            // The given map is stored as passed, with no check of its keys.
            return PromiseResult(isError = true, error = error)
        }
    }
}
