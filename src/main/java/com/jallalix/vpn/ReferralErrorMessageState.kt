/*
 * Callable object that produces a Compose state for an optional referral error message.
 */
package com.jallalix.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReferralErrorMessageState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        // Every call makes a new state that starts as null.
        return mutableStateOf<String?>(null)
    }
}
