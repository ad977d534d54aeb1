package com.jallalix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ReferralInviteButtonContent(isLoading: MutableState<Boolean>) {
  // A small spinner replaces the label while loading. Reading isLoading.value here recomposes the
  // button when the flag flips.
  if (isLoading.value) {
    CircularProgressIndicator(
      modifier = Modifier.size(18.dp),
      color = MaterialTheme.colorScheme.onPrimary,
      strokeWidth = 2.dp,
    )
  } else {
    Text("Продолжить")
  }
}
