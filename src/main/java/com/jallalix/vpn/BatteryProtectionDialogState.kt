package com.jallalix.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state factory for the battery protection dialog flag. */
val batteryProtectionDialogState: () -> MutableState<Boolean> = { mutableStateOf(false) }
