/*
 * Sends the entered code to authenticateUser, then clears the loading flag before handling the
 * result, so it is cleared on both outcomes. Success calls onAuthSuccess. On failure, a mapped
 * message goes to codeError, and a null message is mapped from an empty string.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal class VerifyCodeTask(
    private val context: Context,
    private val onAuthSuccess: () -> Unit,
    private val code: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val codeError: MutableState<String>
) {
    suspend fun run() {
        val result = authenticateUser(context, code.value)
        isLoading.value = false
        result.fold(
            onSuccess = {
                onAuthSuccess()
            },
            onFailure = { error ->
                codeError.value = mapCodeBindErrorMessage(error.message ?: "")
            }
        )
    }
}
