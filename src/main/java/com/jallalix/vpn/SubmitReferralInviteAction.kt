/*
 * Sends the entered referral code to the server. On success it records the applied code locally
 * and closes the overlay; on failure it shows a mapped error.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitReferralInviteAndApply(
  context: Context,
  invitedCode: String,
  normalizedCode: String,
  onDismiss: () -> Unit,
  isLoading: MutableState<Boolean>,
  errorMessage: MutableState<String?>,
) {
  val result = submitReferralInvite(
    context,
    invitedCode,
    normalizedCode,
    "app_referral_screen",
  )
  // Cleared before branching, so both overlay buttons are re-enabled whatever the result.
  isLoading.value = false
  if (result.isSuccess) {
    // Fall back to the entered code when the server does not echo the applied one
    val appliedCode = result.getOrNull()?.appliedReferralCode ?: normalizedCode
    ReferralInvitePrefs.markInviteApplied(context, appliedCode)
    onDismiss()
  } else {
    // A failure without a message is mapped from an empty string.
    errorMessage.value = mapReferralInviteError(result.exceptionOrNull()?.message.orEmpty())
  }
}
