package com.zalmerex.core

/**
 * Stand-in for the absent native engine: raised when an image cannot be read, processed or written.
 */
class ProcessingException(message: String, cause: Throwable? = null) : Exception(message, cause)
