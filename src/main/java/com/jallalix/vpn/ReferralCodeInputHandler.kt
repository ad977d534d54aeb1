/*
 * Text-change handler that stores the normalized input as the referral code and clears both
 * messages, so stale feedback disappears on each edit.
 */
package com.jallalix.vpn

import androidx.compose.runtime.MutableState

internal class ReferralCodeInputHandler(
  private val referralCode: MutableState<String?>,
  private val errorMessage: MutableState<String?>,
  private val helperMessage: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    referralCode.value = normalizeReferralCodeInput(it)
    errorMessage.value = null
    helperMessage.value = null
  }
}
