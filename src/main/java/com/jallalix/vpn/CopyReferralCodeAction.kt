/*
 * Click handler that copies the user's own referral alias to the clipboard and reports it through
 * the shared helper and error message states.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CopyReferralCodeAction(
  private val ownReferralAlias: String?,
  private val context: Context,
  private val helperMessage: MutableState<String?>,
  private val errorMessage: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // A null or blank alias makes the click do nothing.
    if (!ownReferralAlias.isNullOrBlank()) {
      copyReferralAliasToClipboard(context, ownReferralAlias)
      helperMessage.value =
        "Код приглашения скопирован. Напомните другу ввести его до первой оплаты."
      errorMessage.value = null
    }
  }
}
