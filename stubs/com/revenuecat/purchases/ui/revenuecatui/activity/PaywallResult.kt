// Stands in for RevenueCat's paywall UI library: how a paywall screen ended.
package com.revenuecat.purchases.ui.revenuecatui.activity

sealed class PaywallResult {
    /** Closed without a purchase. */
    object Cancelled : PaywallResult()
}
