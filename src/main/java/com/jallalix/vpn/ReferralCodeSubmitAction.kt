/*
 * Checks the typed referral code and, if it passes, launches the submission in the given coroutine
 * scope, handing the loading flag and error state to the submit helper.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a no-argument function type, so an instance can serve directly as a click callback.
 */
internal class ReferralCodeSubmitAction(
    private val invitedCode: String?,
    private val scope: CoroutineScope,
    private val referralCode: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val helperMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val normalized = normalizeReferralCodeInput(referralCode.value)
        // Each failed check sets an error, clears the helper text and returns before loading
        // starts, so no request is sent.
        if (normalized.length != REFERRAL_CODE_LENGTH) {
            errorMessage.value = "Введите код приглашения"
            helperMessage.value = null
            return
        }
        if (invitedCode.isNullOrBlank()) {
            errorMessage.value = "Ваш код доступа ещё не готов"
            helperMessage.value = null
            return
        }
        // Sets the loading flag before the launch so the label shows the spinner at once.
        isLoading.value = true
        errorMessage.value = null
        helperMessage.value = null
        scope.launch {
            submitReferralInviteAndApply(
                context = context,
                invitedCode = invitedCode,
                normalizedCode = normalized,
                onDismiss = onDismiss,
                isLoading = isLoading,
                errorMessage = errorMessage
            )
        }
    }
}
