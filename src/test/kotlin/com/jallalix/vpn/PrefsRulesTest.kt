/*
 * Checks prefs-backed rules: the offline subscription lease, the referral invite flags, the
 * mappers from server errors to messages, referral code parsing and the gate that decides whether
 * to restore the VPN. Lease tests store a response through SubscriptionPrefs.updateFromJson, then
 * advance ShadowSystemClock or edit the stored sync markers, and read getOfflineAccessState back
 * through flags, which packs status, trust, activity and the need for an online sync into one
 * comparable list. setUp stores a boot count of 7, which the lease records at sync, so changing
 * the stored count makes the lease look as if it came from another boot.
 */
package com.jallalix.vpn

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences

    /**
     * server_time to paid_until spans exactly one hour, so the lease is 3,600,000 ms whatever the
     * device's wall clock says.
     */
    private val hourLease = JSONObject("""{"server_time":"2025-01-01T00:00:00Z",
        "subscription":{"status":"active","paid_until":"2025-01-01T01:00:00Z"}}""")
    /**
     * No server time or end date, only a 60-second remainder.
     */
    private val minuteLease = JSONObject("""{"subscription":{"status":"active","remaining_seconds":60}}""")
    private fun state() = SubscriptionPrefs.getOfflineAccessState(context)
    /**
     * Order: status, trusted lease, active, needs online sync.
     */
    private fun flags(s: SubscriptionPrefs.OfflineAccessState) =
        listOf(s.status, s.hasTrustedLease, s.isActive, s.requiresOnlineSync)

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // The device's current boot count, read when a lease is stored and again when it is
        // checked.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 7)
    }

    @Test
    fun leaseFromSubscriptionJsonIsTrustedAndCountsDownOnMonotonicClock() {
        SubscriptionPrefs.updateFromJson(context, hourLease)
        assertEquals(listOf("active", true, true, false), flags(state()))
        // paid_until minus server_time gives 3,600,000 ms.
        assertEquals(3_600_000L, state().remainingMs)
        assertEquals(Instant.parse("2025-01-01T01:00:00Z").toEpochMilli(), prefs.getLong("sub_expires_at_ms", 0L))
        assertEquals(7, prefs.getInt("sub_boot_count_at_sync", 0))
        // The elapsed clock moves on 600,000 ms: 3,600,000 − 600,000 = 3,000,000 ms, or 3,000 s.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        assertEquals(3_000_000L, state().remainingMs)
        assertEquals(3_000L, SubscriptionPrefs.getTrustedRemainingSeconds(context))
    }

    @Test
    fun leaseFromAnotherBootIsNotTrusted() {
        val untrusted = listOf("active", false, false, true)
        SubscriptionPrefs.updateFromJson(context, hourLease)
        // A count of 6 against the current 7 means the sync happened in an earlier boot.
        prefs.edit().putInt("sub_boot_count_at_sync", 6).commit()
        assertEquals(untrusted, flags(state()))
        assertEquals(0L, state().remainingMs)
        // -1 means no trusted remainder, while the state reports 0.
        assertEquals(-1L, SubscriptionPrefs.getTrustedRemainingMs(context))

        // Without a stored boot count the boot marker decides, with a 5-minute tolerance.
        val marker = prefs.getLong("sub_boot_marker_at_sync_ms", 0L)
        // 60,000 ms off lies inside the 300,000 ms tolerance, so the lease is trusted; 600,000 ms
        // below lies outside it.
        prefs.edit().remove("sub_boot_count_at_sync").putLong("sub_boot_marker_at_sync_ms", marker + 60_000L).commit()
        assertEquals(listOf("active", true, true, false), flags(state()))
        prefs.edit().putLong("sub_boot_marker_at_sync_ms", marker + 10 * 60_000L).commit()
        assertEquals(untrusted, flags(state()))

        // Same boot count but the monotonic clock is behind the sync time: a restart.
        prefs.edit().putInt("sub_boot_count_at_sync", 7)
            .putLong("sub_sync_elapsed_ms", SystemClock.elapsedRealtime() + 1_000L).commit()
        assertEquals(untrusted, flags(state()))
        // An untrusted lease is not forced to expired; it needs an online sync instead.
        assertFalse(SubscriptionPrefs.shouldForceExpired(context))
    }

    @Test
    fun leaseThatRanOutReadsExpired() {
        SubscriptionPrefs.updateFromJson(context, minuteLease)
        assertEquals(60_000L, state().remainingMs)
        // 61 s passes the 60-second remainder.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertEquals(listOf("expired", true, false, false), flags(state()))
        assertEquals(0L, state().remainingMs)
        // The stored status stays active; expiry is worked out when the state is read.
        assertEquals("active", prefs.getString("sub_status", null))
        assertTrue(SubscriptionPrefs.shouldForceExpired(context))
    }

    @Test
    fun neverSyncedNeedsOnlineSyncAndSetExpiredForcesExpiry() {
        // Never synced: status none, untrusted, needing an online sync.
        assertEquals(listOf("none", false, false, true), flags(state()))
        assertFalse(SubscriptionPrefs.shouldForceExpired(context))
        // A response without a subscription object wipes an earlier lease.
        SubscriptionPrefs.updateFromJson(context, hourLease)
        SubscriptionPrefs.updateFromJson(context, JSONObject("{}"))
        assertEquals(listOf("none", false, false, true), flags(state()))

        // Writes an expired status that counts as trusted and needs no sync.
        SubscriptionPrefs.setExpired(context)
        assertEquals(listOf("expired", true, false, false), flags(state()))
        assertEquals("expired", prefs.getString("sub_status", null))
        assertTrue(SubscriptionPrefs.shouldForceExpired(context))
    }

    /**
     * syncFromAccessResponse reads the prefs and writes into the editor; the user code is put
     * afterwards in the same commit, so during the call the stored code is still the previous
     * sync's.
     */
    private fun sync(code: String?, claimed: Boolean, eligible: Boolean, prompt: Boolean) {
        val editor = prefs.edit()
        ReferralInvitePrefs.syncFromAccessResponse(prefs, editor, code, claimed, eligible, prompt)
        // A blank code isn't stored, so the previous user's code stays.
        if (!code.isNullOrBlank()) editor.putString("user_code", code.trim())
        assertTrue(editor.commit())
    }
    private fun pending() = prefs.getBoolean("referral_invite_pending", false)
    private fun handled() = prefs.getBoolean("referral_invite_handled", false)
    private fun shows() = ReferralInvitePrefs.shouldShowInvite(context)

    @Test
    fun syncFromAccessResponseBranches() {
        // New user with a prompt request: pending, not handled.
        sync("CODE1", claimed = false, eligible = true, prompt = true)
        assertTrue(shows())
        assertEquals(listOf(true, false), listOf(pending(), handled()))
        // Same user, no prompt, still eligible: unchanged. Blank code counts as the same user.
        sync("CODE1", claimed = false, eligible = true, prompt = false)
        sync("  ", claimed = false, eligible = true, prompt = false)
        assertTrue(shows())
        // Same user, eligibility lost: pending cleared, handled untouched.
        sync("CODE1", claimed = false, eligible = false, prompt = false)
        assertFalse(shows())
        assertEquals(listOf(false, false), listOf(pending(), handled()))
        // Same user, prompt after a skip: reopened.
        ReferralInvitePrefs.markInviteSkipped(context)
        sync("CODE1", claimed = false, eligible = true, prompt = true)
        assertTrue(shows())
        // Another user without a prompt: closed as handled.
        sync("CODE2", claimed = false, eligible = true, prompt = false)
        assertFalse(shows())
        assertEquals(listOf(false, true), listOf(pending(), handled()))
        // Claimed wins over a prompt request.
        sync("CODE2", claimed = true, eligible = true, prompt = true)
        assertFalse(shows())
        assertEquals(listOf(false, true), listOf(pending(), handled()))
        assertTrue(ReferralInvitePrefs.isClaimed(context))
        // No user code stored: never shown.
        prefs.edit().clear().commit()
        val editor = prefs.edit()
        ReferralInvitePrefs.syncFromAccessResponse(prefs, editor, null, false, true, true)
        editor.commit()
        // Pending is set, yet the invite is not shown without a stored user code.
        assertTrue(pending())
        assertFalse(shows())
    }

    @Test
    fun markInviteSkippedAndAppliedCloseTheInvite() {
        sync("CODE1", claimed = false, eligible = true, prompt = true)
        ReferralInvitePrefs.markInviteSkipped(context)
        assertFalse(shows())
        assertEquals(listOf(false, true), listOf(pending(), handled()))

        sync("CODE1", claimed = false, eligible = true, prompt = true)
        assertTrue(shows())
        // The code is stored trimmed, and applying it also marks the user claimed and no longer
        // eligible.
        ReferralInvitePrefs.markInviteApplied(context, " ABCD2345 ")
        assertFalse(shows())
        assertTrue(ReferralInvitePrefs.isClaimed(context))
        assertFalse(ReferralInvitePrefs.isEligible(context))
        assertEquals("ABCD2345", prefs.getString("applied_referral_code", null))
        // A blank code removes the earlier applied code.
        ReferralInvitePrefs.markInviteApplied(context, "   ")
        assertFalse(prefs.contains("applied_referral_code"))
    }

    @Test
    fun connectionErrorMessagesFollowMatchOrder() {
        // ConnectionError holds shared state: a reason stays until it is replaced or cleared.
        fun msg(reason: String) = ConnectionError.run { setReason(reason); getDisplayMessage() }
        // The first match wins, in this order: recovery timeout, blocked, timeout in any case,
        // config, xray, network; any other non-empty reason is shown unchanged, and an empty one
        // gets the generic message.
        assertEquals("Нужен перезапуск VPN", msg("xray RECOVERY_TIMEOUT"))
        assertEquals("Доступ заблокирован", msg("blocked after timeout"))
        assertEquals("Превышено время ожидания", msg("config Timeout"))
        assertEquals("Ошибка конфигурации", msg("xray config broken"))
        assertEquals("Ошибка запуска VPN", msg("xray network"))
        assertEquals("Нет сети", msg("Network down"))
        assertEquals("tun failed", msg("tun failed"))
        assertEquals("Ошибка подключения", msg(""))
        ConnectionError.setReason("x")
        ConnectionError.clear()
        // clear drops the reason, so the generic message returns.
        assertEquals("Ошибка подключения", ConnectionError.getDisplayMessage())
    }

    @Test
    fun codeBindErrorMapperOrder() {
        // The limit message keeps the server's text after the colon; invalid code beats timeout,
        // banned beats unreachable, unreachable beats timeout; blank gives the generic text, and
        // anything unmatched passes through unchanged.
        assertEquals("Смена кода ограничена: next change after 2025-02-01",
            mapCodeBindErrorMessage("Code change limit: next change after 2025-02-01"))
        assertEquals("Неверный код", mapCodeBindErrorMessage("invalid code (timeout)"))
        assertEquals("Доступ с этого устройства заблокирован", mapCodeBindErrorMessage("Device banned: unreachable"))
        assertEquals("Сервер не вернул рабочий доступ", mapCodeBindErrorMessage("No valid configs generated"))
        assertEquals("Нет связи с сервером", mapCodeBindErrorMessage("Host unreachable, timeout"))
        assertEquals("Сервер не ответил вовремя", mapCodeBindErrorMessage("read TIMEOUT"))
        assertEquals("Неизвестная ошибка", mapCodeBindErrorMessage("  "))
        assertEquals("Server Error: 500", mapCodeBindErrorMessage("Server Error: 500"))
    }

    @Test
    fun referralInviteErrorMapperOrder() {
        // Not-found first, then self-referral before timeout, then connection failure; blank gives
        // the generic text and anything else passes through unchanged.
        assertEquals("Код приглашения не найден", mapReferralInviteError("Inviter code not found"))
        assertEquals("Нельзя использовать своё приглашение", mapReferralInviteError("self-referral (timeout)"))
        assertEquals("Нет связи с сервером", mapReferralInviteError("Connection failed"))
        assertEquals("Сервер не ответил вовремя", mapReferralInviteError("Timeout"))
        assertEquals("Не удалось применить приглашение", mapReferralInviteError(" "))
        assertEquals("Server Error: 502", mapReferralInviteError("Server Error: 502"))
    }

    @Test
    fun referralCodeNormalisationAndClipboard() {
        assertEquals("ABCD2345", normalizeReferralCodeInput("my code is abcd2345, thanks"))
        assertEquals("ABCDEFGH", normalizeReferralCodeInput("abcd-efgh"))
        assertEquals("ABC", normalizeReferralCodeInput("ab-c"))
        assertEquals("AB2CD34", normalizeReferralCodeInput("AB12CD34"))
        assertEquals("ABCD", normalizeReferralCodeInput("O0I1abcd"))
        assertEquals("ABCDEFGH", normalizeReferralCodeInput("abcdefghjk"))

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard yields null.
        assertNull(readReferralCodeFromClipboard(context))
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "Код: wxyz-7890 и ещё abcd2345"))
        // Only a code that is still 8 characters after the same filtering is taken: wxyz-7890
        // loses its 0 and AB12CD34 its 1, leaving 7, so the first clip yields the later abcd2345
        // and the second yields nothing.
        assertEquals("ABCD2345", readReferralCodeFromClipboard(context))
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "AB12CD34"))
        assertNull(readReferralCodeFromClipboard(context))
    }

    @Test
    fun restoreIfRequestedGatesInOrder() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun restore() = VpnControl.restoreIfRequested(context, "test")
        fun noServiceStarted() = assertNull(shadowOf(app).nextStartedService)

        // Nothing set: not activated, so no restore.
        assertFalse(restore())
        prefs.edit().putBoolean("beta_activated", true).commit()
        assertFalse(restore())
        prefs.edit().putBoolean("vpn_run_requested", true).commit()

        SubscriptionPrefs.updateFromJson(context, minuteLease)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // A lease that ran out blocks the restore and is written back as expired with zero
        // remaining.
        assertFalse(restore())
        assertEquals("expired", prefs.getString("sub_status", null))
        assertEquals(0L, prefs.getLong("sub_remaining_at_sync_ms", -1L))

        SubscriptionPrefs.updateFromJson(context, hourLease)
        // Active lease but no VPN consent yet: no restore and no service start.
        assertFalse(restore())
        noServiceStarted()

        ShadowVpnService.setPrepareResult(null)
        // Consent granted but no runtime config on disk: still no restore.
        assertFalse(restore())
        noServiceStarted()

        File(context.getDir("xray", Context.MODE_PRIVATE), "xray_config.json")
            .writeText(ConfigGenerator.generate("vless://uuid@a.example.com:443"))
        // With every gate passed, the restore reports true and starts the service.
        assertTrue(restore())
        val started = shadowOf(app).nextStartedService
        assertEquals("com.jallalix.vpn.action.START", started.action)
        assertEquals(SetiVpnService::class.java.name, started.component?.className)
    }
}
