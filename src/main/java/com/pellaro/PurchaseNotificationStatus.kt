/*
 * Status strings reported with purchase notifier events to JavaScript listeners.
 */
package com.pellaro

enum class PurchaseNotificationStatus(val value: String) {
    PURCHASE_SUCCESS("PURCHASE_SUCCESS"),
    USER_CANCELLED("USER_CANCELLED"),
    GENERIC_ERROR("GENERIC_ERROR")
}
