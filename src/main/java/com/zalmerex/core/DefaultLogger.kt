/*
 * Sends log messages to Android Logcat under one fixed tag, mapping the Verbose through Error
 * severities to the Log.v through Log.e calls.
 */
package com.zalmerex.core

import android.util.Log

class DefaultLogger : Logger() {

    override fun log(message: String, severity: Severity) {
        when (severity) {
            Severity.Verbose -> Log.v(TAG, message)
            Severity.Debug -> Log.d(TAG, message)
            Severity.Info -> Log.i(TAG, message)
            Severity.Warn -> Log.w(TAG, message)
            Severity.Error -> Log.e(TAG, message)
        }
    }

    companion object {
        private const val TAG = "ZalmeRex"
    }
}
