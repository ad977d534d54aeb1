package com.jallalix.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state factory for the referral invite flag. */
val referralInviteState: () -> MutableState<Boolean> = { mutableStateOf(false) }
