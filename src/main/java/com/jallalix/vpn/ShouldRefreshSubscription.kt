/*
 * Decides from the stored last-check time and the offline lease state whether a subscription check
 * is due.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.SharedPreferences

/** The service's server recheck interval (15 min). */
private const val SUBSCRIPTION_RECHECK_INTERVAL_MS = 900_000L

/**
 * True when the last check is older than the recheck interval or the lease needs an online sync.
 */
fun shouldRefreshSubscription(context: Context, prefs: SharedPreferences): Boolean {
    val lastCheck = prefs.getLong(SubscriptionPrefs.KEY_SUB_LAST_CHECK, 0L)
    // A missing timestamp reads as 0, so a first run is always due. The comparison is strict:
    // exactly 15 min after the last check is not yet due, unless a sync is required.
    return System.currentTimeMillis() - lastCheck > SUBSCRIPTION_RECHECK_INTERVAL_MS ||
        SubscriptionPrefs.getOfflineAccessState(context).requiresOnlineSync
}
