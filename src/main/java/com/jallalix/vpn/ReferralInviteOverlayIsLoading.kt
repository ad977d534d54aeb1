package com.jallalix.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call yields a fresh loading flag that starts at false.
 */
private object ReferralInviteOverlayIsLoading : () -> MutableState<Boolean> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
