/*
 * Carries a referral submit status and its applied code.
 */
package com.jallalix.vpn

internal data class ReferralSubmitResult(
    val status: String,
    val appliedReferralCode: String?
)
