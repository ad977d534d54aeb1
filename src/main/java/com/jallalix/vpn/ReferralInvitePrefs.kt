/*
 * Keeps the referral-invite flags in the "vpn_prefs" SharedPreferences and decides whether the
 * invite prompt should show. syncFromAccessResponse only writes into an editor the caller
 * supplies, so nothing is saved until the caller applies or commits that editor. shouldShowInvite
 * reads the stored flags back. The two mark methods close the invite after a skip or an applied
 * code. copyStateForUpgrade and restoreAfterUpgrade carry the four boolean flags across a rewrite
 * of the same preferences, but not the user code or the applied referral code.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.SharedPreferences

object ReferralInvitePrefs {
    private const val PREFS_NAME = "vpn_prefs"
    private const val KEY_REFERRAL_INVITE_PENDING = "referral_invite_pending"
    private const val KEY_REFERRAL_INVITE_HANDLED = "referral_invite_handled"
    private const val KEY_REFERRAL_CLAIMED = "referral_claimed"
    private const val KEY_REFERRAL_CLAIM_ELIGIBLE = "referral_claim_eligible"
    private const val KEY_APPLIED_REFERRAL_CODE = "applied_referral_code"
    private const val KEY_USER_CODE = "user_code"

    fun syncFromAccessResponse(
        prefs: SharedPreferences,
        editor: SharedPreferences.Editor,
        userCode: String?,
        referralClaimed: Boolean,
        referralClaimEligible: Boolean,
        markInvitePending: Boolean
    ) {
        // The previous code is read from prefs rather than the editor, so it is the value saved
        // before this edit. A null or blank incoming code never counts as a change: for example, "
        // ab " against a stored "ab" is unchanged.
        val normalizedUserCode = userCode.orEmpty().trim()
        val previousUserCode = prefs.getString(KEY_USER_CODE, null).orEmpty().trim()
        val userCodeChanged = normalizedUserCode.isNotEmpty() && normalizedUserCode != previousUserCode
        val shouldPrompt = markInvitePending && referralClaimEligible && !referralClaimed

        editor.putBoolean(KEY_REFERRAL_CLAIMED, referralClaimed)
        editor.putBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, referralClaimEligible)

        // A claimed referral overrides every other input and closes the invite for good, even when
        // a prompt was requested.
        if (referralClaimed) {
            editor.putBoolean(KEY_REFERRAL_INVITE_PENDING, false)
            editor.putBoolean(KEY_REFERRAL_INVITE_HANDLED, true)
            return
        }

        // A new user code resets the invite. It becomes pending only if a prompt is warranted;
        // otherwise it is marked handled so the new user is not asked.
        if (userCodeChanged) {
            editor.putBoolean(KEY_REFERRAL_INVITE_PENDING, shouldPrompt)
            editor.putBoolean(KEY_REFERRAL_INVITE_HANDLED, !shouldPrompt)
            return
        }

        // For the same user, a warranted prompt reopens the invite even if it was skipped before.
        if (shouldPrompt) {
            editor.putBoolean(KEY_REFERRAL_INVITE_PENDING, true)
            editor.putBoolean(KEY_REFERRAL_INVITE_HANDLED, false)
            return
        }

        // Losing eligibility clears pending but leaves handled unchanged. In the remaining case
        // (eligible, unclaimed, no prompt requested, same code), pending and handled are left as
        // they were.
        if (!referralClaimEligible) {
            editor.putBoolean(KEY_REFERRAL_INVITE_PENDING, false)
        }
    }

    /**
     * Every condition must hold, including a non-blank stored user code, which this object reads
     * but never writes. Missing keys default to false or null, so a fresh install shows nothing.
     */
    fun shouldShowInvite(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_REFERRAL_INVITE_PENDING, false) &&
            prefs.getBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, false) &&
            !prefs.getBoolean(KEY_REFERRAL_INVITE_HANDLED, false) &&
            !prefs.getBoolean(KEY_REFERRAL_CLAIMED, false) &&
            prefs.getString(KEY_USER_CODE, null)?.isNotBlank() == true
    }

    fun markInviteSkipped(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REFERRAL_INVITE_PENDING, false)
            .putBoolean(KEY_REFERRAL_INVITE_HANDLED, true)
            .apply()
    }

    @JvmOverloads
    fun markInviteApplied(context: Context, appliedReferralCode: String? = null) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REFERRAL_INVITE_PENDING, false)
            .putBoolean(KEY_REFERRAL_INVITE_HANDLED, true)
            .putBoolean(KEY_REFERRAL_CLAIMED, true)
            .putBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, false)
            .putString(KEY_APPLIED_REFERRAL_CODE, appliedReferralCode?.trim()?.takeIf { it.isNotBlank() })
            .apply()
    }

    /**
     * Call this before the preferences are rewritten, then pass the result to restoreAfterUpgrade.
     * Absent keys are captured as false.
     */
    fun copyStateForUpgrade(prefs: SharedPreferences): ReferralInviteUpgradeState {
        return ReferralInviteUpgradeState(
            claimed = prefs.getBoolean(KEY_REFERRAL_CLAIMED, false),
            eligible = prefs.getBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, false),
            pending = prefs.getBoolean(KEY_REFERRAL_INVITE_PENDING, false),
            handled = prefs.getBoolean(KEY_REFERRAL_INVITE_HANDLED, false)
        )
    }

    fun restoreAfterUpgrade(
        editor: SharedPreferences.Editor,
        state: ReferralInviteUpgradeState
    ) {
        // Writes into the caller's editor, so the restore takes effect only when that editor is
        // applied.
        editor.putBoolean(KEY_REFERRAL_CLAIMED, state.claimed)
        editor.putBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, state.eligible)
        editor.putBoolean(KEY_REFERRAL_INVITE_PENDING, state.pending)
        editor.putBoolean(KEY_REFERRAL_INVITE_HANDLED, state.handled)
    }

    fun isClaimed(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_REFERRAL_CLAIMED, false)
    }

    fun isEligible(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_REFERRAL_CLAIM_ELIGIBLE, false)
    }

    fun getAppliedReferralCode(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_APPLIED_REFERRAL_CODE, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }
}
