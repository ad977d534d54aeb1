package com.jallalix.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReferralInviteSubmitAction(
  private val scope: CoroutineScope,
  private val referralCode: MutableState<String>,
  private val errorMessage: MutableState<String?>,
  private val helperMessage: MutableState<String?>,
  private val isLoading: MutableState<Boolean>,
  private val context: Context,
  private val invitedCode: String,
  private val onFinished: () -> Unit,
) : () -> Unit {
  override operator fun invoke() {
    // Normalized again because the field can hold pasted text that skipped normalization.
    val normalizedCode = normalizeReferralCodeInput(referralCode.value)
    // A valid referral code has exactly 8 characters after normalization.
    if (normalizedCode.length != REFERRAL_CODE_LENGTH) {
      errorMessage.value = "Введите код приглашения"
      helperMessage.value = null
    } else {
      // Set before launching, so the spinner shows at once and old messages disappear.
      isLoading.value = true
      errorMessage.value = null
      helperMessage.value = null
      scope.launch {
        val result = submitReferralInvite(context, invitedCode, normalizedCode, "app_startup_prompt")
        // Cleared before branching, so success and failure both stop the spinner.
        isLoading.value = false
        if (result.isSuccess) {
          // Prefer the code the result reports as applied, and fall back to the entered code when
          // absent.
          val appliedReferralCode = result.getOrNull()?.appliedReferralCode ?: normalizedCode
          ReferralInvitePrefs.markInviteApplied(context, appliedReferralCode)
          onFinished()
        } else {
          // A failure with no message is mapped from an empty string.
          errorMessage.value = mapReferralInviteError(result.exceptionOrNull()?.message ?: "")
        }
      }
    }
  }
}
