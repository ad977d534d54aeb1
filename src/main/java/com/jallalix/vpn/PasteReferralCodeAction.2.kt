package com.jallalix.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

private class PasteReferralCodeAction(
  private val context: Context,
  private val errorMessage: MutableState<String?>,
  private val helperMessage: MutableState<String?>,
  private val referralCode: MutableState<String>,
) : () -> Unit {
  override operator fun invoke() {
    val clipboardCode = readReferralCodeFromClipboard(context)
    // Null and blank clipboard content both count as no code, and the field keeps its value.
    if (clipboardCode.isNullOrBlank()) {
      errorMessage.value = "В буфере нет кода приглашения"
      helperMessage.value = null
    } else {
      // Stored as read; submit normalizes it later.
      referralCode.value = clipboardCode
      errorMessage.value = null
      helperMessage.value = "Код вставлен из буфера."
    }
  }
}
