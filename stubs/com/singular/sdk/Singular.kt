// Stand-in for the Singular SDK, which Maven Central does not serve: the members this app calls.
// Nothing is sent: the events, revenues, custom user id and global properties it is given are kept
// here.
package com.singular.sdk

import org.json.JSONObject

object Singular {
    /** An event as given; currency and revenue only for a revenue event. */
    data class Event(val name: String, val args: JSONObject?, val currency: String? = null, val revenue: Double? = null)

    val events = mutableListOf<Event>()
    val globalProperties = mutableMapOf<String, String>()
    var customUserId: String? = null
        private set

    @JvmStatic
    fun eventJSON(name: String, args: JSONObject): Boolean = events.add(Event(name, args))

    @JvmStatic
    fun customRevenue(eventName: String, currency: String, amount: Double, args: JSONObject?): Boolean =
        events.add(Event(eventName, args, currency, amount))

    @JvmStatic
    fun setCustomUserId(customId: String) {
        customUserId = customId
    }

    /** Keeps an existing value unless overrideExisting. */
    @JvmStatic
    fun setGlobalProperty(key: String, value: String, overrideExisting: Boolean): Boolean {
        if (!overrideExisting && key in globalProperties) return false
        globalProperties[key] = value
        return true
    }
}
