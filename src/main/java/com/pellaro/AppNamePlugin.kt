/*
 * Returns the app_name string resource to JavaScript as {appName} whenever getAppName is called.
 */
package com.pellaro

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin
class AppNamePlugin : Plugin() {
    @PluginMethod
    fun getAppName(call: PluginCall) {
        val appName = this.activity.getString(R.string.app_name)
        call.resolve(JSObject().put("appName", appName))
    }
}
