// Stands in for RevenueCat's paywall UI library: the paywall screen. The billing stand-in has
// nothing to sell, so the screen closes at once without a purchase.
package com.revenuecat.purchases.ui.revenuecatui.activity

import android.app.Activity
import android.os.Bundle

class PaywallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
