package com.pellaro

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.singular.sdk.Singular
import org.json.JSONObject

@CapacitorPlugin
class SingularPlugin : Plugin() {

    @PluginMethod
    fun event(call: PluginCall) {
        val eventName = call.getString("name") //We don't need to set a default value here. If we have no event name we should notify the user!

        if (eventName == null) {
            call.reject("No Event Name provided")
            return
        }

        val eventParams = call.getObject("params", JSObject()) //No reject here. If no argument parameters are there, we just send the event. It's no big deal.

        // JSObject extends JSONObject, so the cast only changes the static type.
        Singular.eventJSON(eventName, eventParams as JSONObject)
        call.resolve()
    }

    @PluginMethod
    fun setCustomUserId(call: PluginCall) {
        val userId = call.getString("userId") //We don't need to set a default value here. Valid data is required for this

        // The elvis with run returns early on null, so userId is non-null below.
        userId ?: run {
            call.reject("Singular Error: setCustomUserId: No userId provided")
            return
        }

        Singular.setCustomUserId(userId)
        call.resolve()
    }

    @PluginMethod
    fun setGlobalProperty(call: PluginCall) {
        val key = call.getString("key") //We don't need to set a default value here. Valid data is required for this
        val value = call.getString("value") //We don't need to set a default value here. Valid data is required for this

        if (key != null && value != null) {
            Singular.setGlobalProperty(key, value, true)
            call.resolve()
        } else {
            call.reject("Singular Error: setGlobalProperty: key or value is null")
        }
    }

    @PluginMethod
    fun trackRevenue(call: PluginCall) {
        // Both eventName and revenue are required; params is optional.
        val eventName = call.getString("eventName")
        val revenue = call.getDouble("revenue")

        if (eventName != null && revenue != null) {
            val params = call.getObject("params", JSObject())
            // Currency is fixed to EUR. Missing params become an empty object.
            Singular.customRevenue(eventName, "EUR", revenue, params)
            call.resolve()
        } else {
            call.reject("Singular Error: trackRevenue: eventName or revenue is null")
        }
    }

}
