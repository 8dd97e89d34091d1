package com.zalmerex.core

/**
 * Stand-in for the absent native engine: the library's logger and its severities.
 */
abstract class Logger : JNILogger() {

    enum class Severity { Verbose, Debug, Info, Warn, Error }

    fun debug(message: String) = log(message, Severity.Debug)

    fun error(message: String) = log(message, Severity.Error)
}
