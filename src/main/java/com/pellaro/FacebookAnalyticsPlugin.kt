package com.pellaro

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * A Capacitor plugin to log events to Facebook Analytics.
 */
@CapacitorPlugin
class FacebookAnalyticsPlugin : Plugin() {
    private var logger: AppEventsLogger? = null

    /**
     * Initializes the logger when the plugin is loaded.
     */
    override fun load() {
        logger = AppEventsLogger.newLogger(bridge.context)
    }

    /**
     * Logs an event, with a value to sum and its currency when both are given.
     *
     * @param call The plugin call containing the necessary parameters:
     *             - eventName: The name of the event (String, required).
     *             - valueToSum: The value associated with the event (Double, optional).
     *             - currency: The currency of the value (String, optional).
     */
    @PluginMethod
    fun logEvent(call: PluginCall) {
        val eventName = call.getString("eventName") ?: run {
            call.reject("Facebook Analytics: No eventName provided")
            return
        }
        // Value and currency are used only together. If either is missing, the event is logged
        // with neither.
        val value = call.getDouble("valueToSum")
        val currency = call.getString("currency")

        // Case 1: Log event with value and currency
        if (value != null && currency != null) {
            val params = Bundle().apply {
                putString("fb_currency", currency)
            }
            // logger stays null only if load has not run. The call then logs nothing but still
            // resolves.
            logger?.logEvent(eventName, value, params)
        } else {
            // Case 2: Log event without value or currency
            logger?.logEvent(eventName)
        }

        // Resolve the call successfully
        call.resolve()
    }
}
