// Stands in for RevenueCat's paywall UI library: opens the paywall screen for a result and hands
// that result to the handler.
package com.revenuecat.purchases.ui.revenuecatui.activity

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

private const val EXTRA_OFFERING_ID = "offering_id"

class PaywallActivityLauncher(caller: ActivityResultCaller, resultHandler: PaywallResultHandler) {

    private val launcher: ActivityResultLauncher<String?> = caller.registerForActivityResult(
        object : ActivityResultContract<String?, PaywallResult>() {
            override fun createIntent(context: Context, input: String?): Intent =
                Intent(context, PaywallActivity::class.java).putExtra(EXTRA_OFFERING_ID, input)

            // The stand-in paywall has no purchase to report.
            override fun parseResult(resultCode: Int, intent: Intent?): PaywallResult = PaywallResult.Cancelled
        }
    ) { result -> resultHandler.onActivityResult(result) }

    /** Opens the paywall for the offering with this identifier, or the current one when null. */
    fun launch(offering: String? = null) {
        launcher.launch(offering)
    }
}
