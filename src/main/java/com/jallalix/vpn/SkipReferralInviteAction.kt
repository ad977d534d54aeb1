package com.jallalix.vpn

import android.content.Context

private class SkipReferralInviteAction(
  private val context: Context,
  private val onFinished: () -> Unit,
) : () -> Unit {
  /**
   * Records the skip before onFinished runs, so it is stored first.
   */
  override operator fun invoke() {
    ReferralInvitePrefs.markInviteSkipped(context)
    onFinished()
  }
}
