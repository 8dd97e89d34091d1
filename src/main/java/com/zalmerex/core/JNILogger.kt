package com.zalmerex.core

/**
 * Stand-in for the absent native engine: the logger that the engine's converters write to.
 */
abstract class JNILogger {
    abstract fun log(message: String, severity: Logger.Severity)
}
