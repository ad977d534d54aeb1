/*
 * Click handler that fills the referral code state from the clipboard. It sets exactly one of the
 * helper and error messages and clears the other, so the two never show together.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PasteReferralCodeAction(
  private val context: Context,
  private val errorMessage: MutableState<String?>,
  private val helperMessage: MutableState<String?>,
  private val referralCode: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    val clipboardCode = readReferralCodeFromClipboard(context)
    // Null and blank clipboard text both count as empty, and the current code is left unchanged.
    if (clipboardCode.isNullOrBlank()) {
      errorMessage.value = "В буфере нет кода приглашения"
      helperMessage.value = null
      return
    }
    referralCode.value = clipboardCode
    helperMessage.value = "Код вставлен из буфера."
    errorMessage.value = null
  }
}
