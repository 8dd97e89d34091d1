/*
 * Defines the exception that ScanFlow raises, pairing a ScanFlowErrorCode with a message, optional
 * recovery text and an optional cause passed on to Exception. Instances come only from the
 * companion factories, since the constructor is private; each factory except cancellation fills a
 * missing recovery message from a per-code default. byWrapping turns any Throwable into one of
 * these, returning an existing ScanFlowError unchanged and otherwise choosing a code from the
 * exception type and message text.
 */
package com.zalmerex.scanflow

import com.zalmerex.core.LicenseException
import com.zalmerex.core.ProcessingException
import com.zalmerex.pdf.DocumentGenerator
import java.io.FileNotFoundException
import java.io.IOException

/** Error raised by [ScanFlow] with a stable [code] and optional recovery guidance. */
class ScanFlowError private constructor(
    /** Stable ScanFlow error code. */
    val code: ScanFlowErrorCode,
    override val message: String,
    /** Suggested recovery message, when available. */
    val recoveryMessage: String? = null,
    /** Underlying platform error, when available. */
    val underlyingError: Throwable? = null
) : Exception(message, underlyingError) {
    companion object {
        /**
         * Uses the fixed cancellation message and leaves recoveryMessage null.
         */
        @JvmStatic
        fun cancellation(): ScanFlowError =
            ScanFlowError(ScanFlowErrorCode.CANCELLATION, defaultCancellationMessage())

        /**
         * A null recoveryMessage is replaced by the code's default, so these errors always carry
         * guidance; the same holds for the factories below.
         */
        @JvmStatic
        fun configuration(
            message: String,
            recoveryMessage: String? = null,
            underlyingError: Throwable? = null
        ): ScanFlowError =
            ScanFlowError(
                ScanFlowErrorCode.CONFIGURATION,
                message,
                recoveryMessage ?: defaultRecoveryMessage(ScanFlowErrorCode.CONFIGURATION),
                underlyingError
            )

        @JvmStatic
        fun licensing(
            message: String,
            recoveryMessage: String? = null,
            underlyingError: Throwable? = null
        ): ScanFlowError =
            ScanFlowError(
                ScanFlowErrorCode.LICENSING,
                message,
                recoveryMessage ?: defaultRecoveryMessage(ScanFlowErrorCode.LICENSING),
                underlyingError
            )

        @JvmStatic
        fun capture(
            message: String,
            recoveryMessage: String? = null,
            underlyingError: Throwable? = null
        ): ScanFlowError =
            ScanFlowError(
                ScanFlowErrorCode.CAPTURE,
                message,
                recoveryMessage ?: defaultRecoveryMessage(ScanFlowErrorCode.CAPTURE),
                underlyingError
            )

        @JvmStatic
        fun storageSpace(
            message: String,
            recoveryMessage: String? = null,
            underlyingError: Throwable? = null
        ): ScanFlowError =
            ScanFlowError(
                ScanFlowErrorCode.STORAGE_SPACE,
                message,
                recoveryMessage ?: defaultRecoveryMessage(ScanFlowErrorCode.STORAGE_SPACE),
                underlyingError
            )

        @JvmStatic
        fun internal(
            message: String,
            recoveryMessage: String? = null,
            underlyingError: Throwable? = null
        ): ScanFlowError =
            ScanFlowError(
                ScanFlowErrorCode.INTERNAL,
                message,
                recoveryMessage ?: defaultRecoveryMessage(ScanFlowErrorCode.INTERNAL),
                underlyingError
            )

        /**
         * Branch order matters: after the pass-through and license cases, the message-based
         * storage check runs before any type test, so an IOException saying "No space left on
         * device" becomes STORAGE_SPACE, not INTERNAL.
         */
        @JvmStatic
        fun byWrapping(error: Throwable): ScanFlowError =
            when (error) {
                is ScanFlowError -> error
                is LicenseException -> licensing(
                    message = error.messageOrFallback("License error"),
                    underlyingError = error
                )

                else -> when {
                    error.isStorageSpaceError() -> storageSpace(
                        message = error.messageOrFallback("Not enough storage space"),
                        underlyingError = error
                    )

                    // Checked before IOException, its supertype, so a missing file is reported as
                    // CONFIGURATION rather than INTERNAL.
                    error is FileNotFoundException -> configuration(
                        message = error.messageOrFallback("Missing input file"),
                        underlyingError = error
                    )

                    // Bad arguments and failed casts are treated as configuration problems.
                    error is IllegalArgumentException || error is ClassCastException -> configuration(
                        message = error.messageOrFallback("Invalid configuration"),
                        underlyingError = error
                    )

                    error is IOException -> internal(
                        message = error.messageOrFallback("Internal error"),
                        underlyingError = error
                    )

                    // Gives the same INTERNAL result as the final else branch.
                    error is ProcessingException || error is DocumentGenerator.Exception -> internal(
                        message = error.messageOrFallback("Internal error"),
                        underlyingError = error
                    )

                    else -> internal(
                        message = error.messageOrFallback("Internal error"),
                        underlyingError = error
                    )
                }
            }

        /**
         * The fallback applies only when message is null; an empty message is kept as is.
         */
        private fun Throwable.messageOrFallback(fallback: String): String =
            message ?: fallback

        private fun Throwable.isStorageSpaceError(): Boolean {
            // A null message means not a storage error; otherwise a case-insensitive substring
            // match on the libc text or the ENOSPC errno name, so "write failed: ENOSPC" matches.
            val lowercasedMessage = message?.lowercase() ?: return false
            return lowercasedMessage.contains("no space left") || lowercasedMessage.contains("enospc")
        }

        /**
         * Exhaustive over ScanFlowErrorCode, so adding a code requires a branch here; CANCELLATION
         * yields null.
         */
        private fun defaultRecoveryMessage(code: ScanFlowErrorCode): String? =
            when (code) {
                ScanFlowErrorCode.CANCELLATION -> null
                ScanFlowErrorCode.CONFIGURATION -> "Check the scan flow configuration and try again."
                ScanFlowErrorCode.LICENSING -> "Verify that the license key is valid and unexpired."
                ScanFlowErrorCode.CAPTURE -> "Try scanning again. If the problem persists, restart the device."
                ScanFlowErrorCode.STORAGE_SPACE -> "Free up storage space and try again."
                ScanFlowErrorCode.INTERNAL ->
                    "Try again. If the problem persists, collect the underlying error details and contact support."
            }

        /**
         * Shared by every error built through cancellation().
         */
        private fun defaultCancellationMessage(): String = "Scanning canceled"
    }
}
