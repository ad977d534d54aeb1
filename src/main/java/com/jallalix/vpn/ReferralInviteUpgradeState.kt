/*
 * Holds the four referral flags saved across an upgrade.
 */
package com.jallalix.vpn

data class ReferralInviteUpgradeState(
    val claimed: Boolean,
    val eligible: Boolean,
    val pending: Boolean,
    val handled: Boolean
)
