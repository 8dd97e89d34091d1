package com.zalmerex.core

/**
 * Stand-in for the absent native engine: the library's logger, one call per severity.
 */
abstract class Logger : JNILogger() {

    enum class Severity { Verbose, Debug, Info, Warn, Error }

    fun verbose(message: String) = log(message, Severity.Verbose)

    fun debug(message: String) = log(message, Severity.Debug)

    fun info(message: String) = log(message, Severity.Info)

    fun warn(message: String) = log(message, Severity.Warn)

    fun error(message: String) = log(message, Severity.Error)
}
