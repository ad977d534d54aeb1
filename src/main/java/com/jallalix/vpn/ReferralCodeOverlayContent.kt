package com.jallalix.vpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the user's own referral code with a copy button; the copy result goes to the shared helper
 * and error states.
 */
@Composable
internal fun ReferralCodeOverlayContent(
  ownReferralAlias: String?,
  context: Context,
  helperMessage: androidx.compose.runtime.MutableState<String?>,
  errorMessage: androidx.compose.runtime.MutableState<String?>,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = "Ваш код приглашения",
      color = Color.White,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
    )
    Text(
      text = "Поделитесь этим кодом приглашения. Друг должен ввести его до первой оплаты.",
      color = Color(0xFF9CA3AF),
      fontSize = 13.sp,
      lineHeight = 18.sp,
    )
    // Null and blank aliases both show the placeholder in a dimmer grey; the same check sets the
    // color and the button state.
    Text(
      text = ownReferralAlias?.takeIf { it.isNotBlank() } ?: "Код пока недоступен",
      color = if (ownReferralAlias.isNullOrBlank()) Color(0xFF6B7280) else Color(0xFFE5E7EB),
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // Enabled only for a non-blank alias, which matches the guard inside CopyReferralCodeAction.
    Button(
      onClick = CopyReferralCodeAction(ownReferralAlias, context, helperMessage, errorMessage),
      modifier = Modifier.fillMaxWidth(),
      enabled = !ownReferralAlias.isNullOrBlank(),
    ) {
      Text("Скопировать")
    }
  }
}
