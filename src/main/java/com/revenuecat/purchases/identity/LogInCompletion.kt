/*
 * Runs after a successful log-in to move cached state from the old app user ID to the new one,
 * holding the IdentityManager lock. It clears the old user's caches and offerings, stores the new
 * ID and customer info, and copies attributes if the old user was anonymous.
 */
package com.revenuecat.purchases.identity

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.common.LogIntent
import com.revenuecat.purchases.common.log

internal class LogInCompletion(
    private val manager: IdentityManager,
    private val onSuccess: (CustomerInfo, Boolean) -> Unit,
    private val oldAppUserID: String,
    private val newAppUserID: String
) : (CustomerInfo, Boolean) -> Unit {

    override fun invoke(customerInfo: CustomerInfo, created: Boolean) {
        synchronized(manager) {
            log(LogIntent.USER) {
                "Logged in successfully as $newAppUserID. Created: $created"
            }
            manager.deviceCache.clearCachesForAppUserID(oldAppUserID)

            manager.offeringsCache.clearCache()
            manager.subscriberAttributesCache.clearSubscriberAttributesIfSyncedForSubscriber(oldAppUserID)
            manager.deviceCache.cacheAppUserID(newAppUserID)
            manager.deviceCache.cacheCustomerInfo(newAppUserID, customerInfo)
            manager.copySubscriberAttributesToNewUserIfOldIsAnonymous(oldAppUserID, newAppUserID)
            manager.offlineEntitlementsManager.resetOfflineCustomerInfoCache()
        }
        // Called after the lock is released, so onSuccess runs without holding manager.
        onSuccess.invoke(customerInfo, created)
    }
}
