/*
 * Checks whether this device is registered and writes the outcome into Compose state that the
 * caller owns. Success calls onAuthSuccess. Failures are matched on their message text: an
 * unregistered device first tries bootstrapAccess, an expired subscription asks for a new code,
 * and anything else shows a mapped error. Setting uiState to NEED_CODE or ERROR is what switches
 * the screen.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CheckUserTask(
    private val context: Context,
    private val onAuthSuccess: () -> Unit,
    private val codeError: MutableState<String>,
    private val uiState: MutableState<AuthUiState>,
    private val checkError: MutableState<String>
) {
    /**
     * Suspends until checkRegistration, and bootstrapAccess when needed, have finished; it sets no
     * loading flag of its own.
     */
    suspend fun run() {
        val result = checkRegistration(context)
        result.fold(
            onSuccess = {
                onAuthSuccess()
            },
            onFailure = { error ->
                val message = error.message ?: "Ошибка проверки сервера"
                when (message) {
                    // Unregistered devices first try to obtain free access
                    "Device not registered" -> {
                        val bootstrapResult = bootstrapAccess(context)
                        bootstrapResult.fold(
                            onSuccess = {
                                onAuthSuccess()
                            },
                            onFailure = { bootstrapError ->
                                val bootstrapMessage = bootstrapError.message.orEmpty()
                                when {
                                    // This match is a case-insensitive substring check, unlike the
                                    // exact outer match, and it sends the user to code entry
                                    // instead of the error screen.
                                    bootstrapMessage.contains("No free codes available", ignoreCase = true) -> {
                                        codeError.value = "Бесплатный доступ сейчас недоступен. Введите свой код."
                                        uiState.value = AuthUiState.NEED_CODE
                                    }
                                    else -> {
                                        // A blank or null bootstrap message falls back to the
                                        // generic text before mapping, so the error screen always
                                        // has some text.
                                        checkError.value = mapCodeBindErrorMessage(bootstrapMessage.ifBlank { "Ошибка проверки сервера" })
                                        uiState.value = AuthUiState.ERROR
                                    }
                                }
                            }
                        )
                    }
                    "Subscription expired" -> {
                        codeError.value = "Подписка истекла. Введите новый код."
                        uiState.value = AuthUiState.NEED_CODE
                    }
                    else -> {
                        // The outer match is exact, so "Device not registered " with a trailing
                        // space lands here instead of in the bootstrap branch.
                        checkError.value = mapCodeBindErrorMessage(message)
                        uiState.value = AuthUiState.ERROR
                    }
                }
            }
        )
    }
}
