package com.pellaro

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The Capacitor app: its bridge serves the web page in assets/public and these plugins to it. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugins(
            listOf(
                AmplitudePlugin::class.java,
                AppNamePlugin::class.java,
                FacebookAnalyticsPlugin::class.java,
                PurchasePlugin::class.java,
                SingularPlugin::class.java,
            )
        )
        super.onCreate(savedInstanceState)
    }
}
