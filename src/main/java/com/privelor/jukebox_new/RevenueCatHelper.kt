package com.privelor.jukebox_new

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.Purchases
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The subscription check and the paywall. MainActivity registers itself and its paywall launcher;
 * the paywall's result ends the flow.
 */
object RevenueCatHelper {
    private var hostActivity: WeakReference<Activity>? = null
    private var paywallLauncher: ((String?) -> Unit)? = null
    @Volatile
    private var paywallFlowRunning = false

    fun setHostActivity(activity: Activity?) {
        hostActivity = activity?.let { WeakReference(it) }
    }

    /** [launcher] opens the paywall for an offering identifier (null: the current offering). */
    fun setPaywallLauncher(launcher: ((String?) -> Unit)?) {
        paywallLauncher = launcher
    }

    fun onPaywallFlowFinished() {
        paywallFlowRunning = false
    }

    fun isSubscribed(): Boolean = Purchases.activeEntitlements.isNotEmpty()

    /** Opens the paywall when the user is not subscribed and no paywall is already open. */
    @Suppress("UNUSED_PARAMETER")
    fun showPaywallIfNeeded(context: Context, scope: CoroutineScope) {
        if (isSubscribed() || paywallFlowRunning) return
        val launcher = paywallLauncher ?: return
        val activity = hostActivity?.get() ?: return
        // A launch the host cannot take would leave the flow marked running with nothing open.
        if (!canLaunchBillingFlow(activity)) return
        paywallFlowRunning = true
        scope.launch(Dispatchers.Main) { launcher(null) }
    }
}

/** True while [activity] can still show another screen over it. */
fun canLaunchBillingFlow(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
