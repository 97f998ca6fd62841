// Stands in for RevenueCat's paywall UI library: the callback that receives a paywall's result.
package com.revenuecat.purchases.ui.revenuecatui.activity

interface PaywallResultHandler {
    fun onActivityResult(result: PaywallResult)
}
