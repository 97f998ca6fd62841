// Stands in for RevenueCat's Purchases client (the billing SDK): what the store reports for this
// user. No purchase can be made through this stand-in, so no entitlement is ever active (unpaid).
package com.revenuecat.purchases

object Purchases {
    /** Identifiers of the entitlements the user holds now. */
    val activeEntitlements: Set<String>
        get() = emptySet()
}
