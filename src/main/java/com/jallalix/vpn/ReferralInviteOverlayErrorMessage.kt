package com.jallalix.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call yields a fresh error state; null means no error.
 */
private object ReferralInviteOverlayErrorMessage : () -> MutableState<String?> {
  override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
