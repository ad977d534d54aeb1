package com.jallalix.vpn

import androidx.compose.runtime.MutableState

private class ReferralCodeInputChange(
  private val referralCode: MutableState<String>,
  private val errorMessage: MutableState<String?>,
  private val helperMessage: MutableState<String?>,
) : (String) -> Unit {
  /**
   * Any edit clears both messages, so old feedback never outlives the text it described.
   */
  override operator fun invoke(value: String) {
    referralCode.value = normalizeReferralCodeInput(value)
    errorMessage.value = null
    helperMessage.value = null
  }
}
