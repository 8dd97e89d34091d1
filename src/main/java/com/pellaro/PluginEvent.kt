/*
 * String names of the events this package sends to JavaScript listeners.
 */
package com.pellaro

enum class PluginEvent(val value: String) {
    PURCHASE_NOTIFIER("purchaseNotifier"),
    BILLING_SERVICE_DISCONNECTED("billingServiceDisconnected"),
    BILLING_SETUP_FINISHED("billingSetupFinished")
}
