package com.revenuecat.purchases.paywalls.events

/** Parameters for a custom paywall event. */
public data class CustomPaywallEventParams(
    /** Identifier of the paywall. */
    val paywallId: String? = null,
)
