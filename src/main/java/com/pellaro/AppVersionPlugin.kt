/*
 * An Amplitude enrichment plugin that sets each event's versionName to the app version given at
 * construction, overwriting any earlier value.
 */
package com.pellaro

import com.amplitude.core.Amplitude
import com.amplitude.core.events.BaseEvent
import com.amplitude.core.platform.Plugin

internal class AppVersionPlugin(private val appVersion: String) : Plugin {
    override lateinit var amplitude: Amplitude

    override fun execute(event: BaseEvent): BaseEvent? {
        event.versionName = appVersion
        return event
    }

    override val type: Plugin.Type = Plugin.Type.Enrichment
}
