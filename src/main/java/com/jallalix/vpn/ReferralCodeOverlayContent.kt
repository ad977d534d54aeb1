/*
 * Builds two Compose panels for referral codes: a public one that shows the user's own alias with
 * a copy button, and a private one for binding an invitation code. The binding panel picks one of
 * three states: already claimed, not eligible, or an input form. The form wires the text field,
 * paste action and submit action to the same MutableState holders owned by the caller. Any of them
 * can change the code, the loading flag or the messages, and the panel recomposes from those
 * holders.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ReferralCodeOverlayContent(
  ownReferralAlias: String?,
  context: Context,
  helperMessage: MutableState<String?>,
  errorMessage: MutableState<String?>,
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
    // One null-or-blank test picks both the text and its color, e.g. a null or "  " alias shows
    // the placeholder in the dimmer gray.
    Text(
      text = ownReferralAlias?.takeIf { it.isNotBlank() } ?: "Код пока недоступен",
      color = if (ownReferralAlias.isNullOrBlank()) Color(0xFF6B7280) else Color(0xFFE5E7EB),
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The button is enabled under that same test. A new action is built on each recomposition and
    // captures the current alias and message states.
    Button(
      onClick = CopyReferralCodeAction(ownReferralAlias, context, helperMessage, errorMessage),
      modifier = Modifier.fillMaxWidth(),
      enabled = !ownReferralAlias.isNullOrBlank(),
    ) {
      Text("Скопировать")
    }
  }
}

/**
 * The MutableState parameters belong to the caller. This function reads them for display and lets
 * its handlers write them.
 */
@Composable
private fun ReferralCodeOverlayContent(
    referralClaimed: Boolean,
    appliedReferralCode: String?,
    referralEligible: Boolean,
    referralCode: MutableState<String>,
    errorMessage: MutableState<String?>,
    helperMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    context: Context,
    invitedCode: String?,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Привязать код приглашения",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )

        // Branches are checked in order, so a claimed referral wins even when referralEligible is
        // false. Only an unclaimed, eligible user sees the input form.
        when {
            referralClaimed -> {
                // Shows the applied code when known, otherwise a generic already-bound message.
                Text(
                    text = appliedReferralCode?.let { "К вашему доступу уже привязан код приглашения $it." }
                        ?: "Код приглашения уже привязан к вашему доступу.",
                    color = Color(0xFF34D399),
                    fontSize = 14.sp,
                )
            }
            !referralEligible -> {
                Text(
                    text = "Сейчас привязать код нельзя. Ввести его можно только до первой оплаты.",
                    color = Color(0xFFF59E0B),
                    fontSize = 14.sp,
                )
            }
            else -> {
                Text(
                    text = "Введите код приглашения один раз. После сохранения изменить его нельзя.",
                    color = Color(0xFF9CA3AF),
                    fontSize = 13.sp,
                )
                // remember, keyed on the three holders, keeps one change lambda across
                // recompositions until a holder is replaced. Typing stores the raw value and
                // clears both messages, and isError follows whether an error message is set.
                OutlinedTextField(
                    value = referralCode.value,
                    onValueChange = remember(referralCode, errorMessage, helperMessage) {
                        { value: String ->
                            referralCode.value = value
                            errorMessage.value = null
                            helperMessage.value = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код приглашения") },
                    placeholder = { Text("Например, фио, логин, id") },
                    isError = errorMessage.value != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                    ),
                    singleLine = true
                )
                // Weights 1 and 1.2 give the submit button about 55% of the width left after the
                // 12 dp gap (1.2 / 2.2).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons share the loading flag, so neither action can start while
                    // isLoading is true.
                    Button(
                        onClick = PasteReferralCodeAction(
                            context = context,
                            errorMessage = errorMessage,
                            helperMessage = helperMessage,
                            referralCode = referralCode
                        ),
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading.value,
                    ) {
                        Text("Проверить")
                    }
                    // The action receives the caller's onDismiss and the same isLoading holder
                    // that disables both buttons.
                    Button(
                        onClick = ReferralCodeSubmitAction(
                            invitedCode = invitedCode,
                            scope = scope,
                            referralCode = referralCode,
                            errorMessage = errorMessage,
                            helperMessage = helperMessage,
                            isLoading = isLoading,
                            context = context,
                            onDismiss = onDismiss
                        ),
                        modifier = Modifier.weight(1.2f),
                        enabled = !isLoading.value,
                    ) {
                        // Passing the holder rather than its value lets the label read the flag
                        // itself.
                        ReferralButtonLabel(
                            isLoading = isLoading
                        )
                    }
                }
            }
        }

        // Helper and error messages are shown below every state of the overlay
        helperMessage.value?.let { text ->
            Text(
                text = text,
                color = Color(0xFF9CA3AF),
                fontSize = 13.sp,
            )
        }

        // Drawn after the helper line, so if both are set the error comes last.
        errorMessage.value?.let { text ->
            Text(
                text = text,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
    }
}
