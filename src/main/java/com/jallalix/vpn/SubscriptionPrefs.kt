/*
 * Stores a subscription lease from a server JSON reply in private shared preferences, then judges
 * offline how much paid time is left. updateFromJson and setExpired write a snapshot holding the
 * status, the remaining time, the monotonic elapsed clock and boot identity. The reading methods
 * go through getOfflineAccessState, which counts the stored remaining time down by elapsed
 * realtime since sync instead of by wall clock. A lease stored in a different boot is distrusted
 * and reported as needing an online sync.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant
import org.json.JSONObject

object SubscriptionPrefs {
    private const val PREFS = "vpn_prefs"
    const val KEY_SUB_EXPIRES_AT = "sub_expires_at_ms"
    const val KEY_SUB_STATUS = "sub_status"
    const val KEY_SUB_LAST_CHECK = "sub_last_check_ms"
    const val KEY_SUB_SYNC_ELAPSED_AT = "sub_sync_elapsed_ms"
    const val KEY_SUB_SERVER_TIME_AT_SYNC = "sub_server_time_at_sync_ms"
    const val KEY_SUB_REMAINING_AT_SYNC = "sub_remaining_at_sync_ms"
    const val KEY_SUB_BOOT_COUNT_AT_SYNC = "sub_boot_count_at_sync"
    const val KEY_SUB_BOOT_MARKER_AT_SYNC = "sub_boot_marker_at_sync_ms"

    /**
     * Only these statuses can yield an active lease; any other stored status reads as inactive
     * with zero remaining.
     */
    private val activeStatuses = setOf("active", "grace")
    /**
     * The boot marker (wall time minus elapsed time) shifts when the wall clock is adjusted, so
     * differences up to five minutes still count as the same boot.
     */
    private const val bootMarkerToleranceMs = 5 * 60_000L

    /**
     * Result handed to callers: requiresOnlineSync is set when no usable lease exists, and
     * hasTrustedLease is false with an active status when the stored countdown is missing or came
     * from another boot.
     */
    data class OfflineAccessState(
        val status: String,
        val remainingMs: Long,
        val hasTrustedLease: Boolean,
        val isActive: Boolean,
        val requiresOnlineSync: Boolean,
    )

    fun updateFromJson(context: Context, json: JSONObject) {
        val sub = json.optJSONObject("subscription")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A reply without "subscription" removes the lease keys, so later reads see status "none"
         * and require an online sync.
         */
        if (sub == null) {
            prefs.edit().clearLease().apply()
            return
        }

        val status = sub.optString("status", "")
        val serverTimeMs = parseServerTimeMs(json, sub)
        val paidUntilMs = parseIsoMs(sub.optString("paid_until"))
        /**
         * Remaining time only counts for active or grace; for example, status "expired" with
         * remaining_seconds 3600 still stores 0.
         */
        val remainingMs = computeRemainingMs(sub, serverTimeMs, paidUntilMs)
            .takeIf { status in activeStatuses }
            ?: 0L

        /**
         * Example: with no paid_until, a known server time T and 60 s remaining, the expiry is T +
         * 60000; if neither time is known the stored expiry is 0.
         */
        val effectiveExpiresAt = when {
            paidUntilMs > 0L -> paidUntilMs
            serverTimeMs > 0L -> serverTimeMs + remainingMs
            else -> 0L
        }

        /**
         * Elapsed realtime and boot identity are saved with remainingMs so
         * computeTrustedRemainingMs can count down from this moment within the same boot.
         */
        prefs.edit()
            .putLong(KEY_SUB_EXPIRES_AT, effectiveExpiresAt)
            .putString(KEY_SUB_STATUS, status.ifBlank { "none" })
            .putLong(KEY_SUB_LAST_CHECK, System.currentTimeMillis())
            .putLong(KEY_SUB_SYNC_ELAPSED_AT, SystemClock.elapsedRealtime())
            .putLong(KEY_SUB_SERVER_TIME_AT_SYNC, serverTimeMs)
            .putLong(KEY_SUB_REMAINING_AT_SYNC, remainingMs)
            .putInt(KEY_SUB_BOOT_COUNT_AT_SYNC, getBootCount(context))
            .putLong(KEY_SUB_BOOT_MARKER_AT_SYNC, currentBootMarkerMs())
            .apply()
    }

    /**
     * Writes the same keys as a sync but with zero remaining, so readers take the non-active
     * branch and report "expired" with a trusted lease.
     */
    fun setExpired(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_SUB_EXPIRES_AT, 0L)
            .putString(KEY_SUB_STATUS, "expired")
            .putLong(KEY_SUB_LAST_CHECK, System.currentTimeMillis())
            .putLong(KEY_SUB_SYNC_ELAPSED_AT, SystemClock.elapsedRealtime())
            .putLong(KEY_SUB_SERVER_TIME_AT_SYNC, 0L)
            .putLong(KEY_SUB_REMAINING_AT_SYNC, 0L)
            .putInt(KEY_SUB_BOOT_COUNT_AT_SYNC, getBootCount(context))
            .putLong(KEY_SUB_BOOT_MARKER_AT_SYNC, currentBootMarkerMs())
            .apply()
    }

    /**
     * Only the last-check time changes; the lease and its countdown stay as they were.
     */
    fun markChecked(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_SUB_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    fun getOfflineAccessState(context: Context): OfflineAccessState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return getOfflineAccessState(context, prefs)
    }

    fun getTrustedRemainingMs(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return computeTrustedRemainingMs(context, prefs)
    }

    fun getTrustedRemainingSeconds(context: Context): Long {
        val remainingMs = getTrustedRemainingMs(context)
        // Both the untrusted value -1 and zero map to 0, and integer division truncates, e.g. 1999
        // ms gives 1 s.
        return if (remainingMs <= 0L) 0L else remainingMs / 1000L
    }

    fun getEffectiveStatus(context: Context): String {
        return getOfflineAccessState(context).status
    }

    fun shouldAllowOfflineAccess(context: Context): Boolean {
        return getOfflineAccessState(context).isActive
    }

    /**
     * True for a stored "expired" status, and also for an active lease that has run down to zero,
     * which getOfflineAccessState reports as "expired".
     */
    fun shouldForceExpired(context: Context): Boolean {
        val state = getOfflineAccessState(context)
        return state.hasTrustedLease && !state.isActive && state.status == "expired"
    }

    /**
     * For non-active statuses, hasTrustedLease is true once a sync wrote the elapsed key or the
     * status is not "none"; only "none" asks for an online sync.
     */
    private fun getOfflineAccessState(context: Context, prefs: SharedPreferences): OfflineAccessState {
        val status = prefs.getString(KEY_SUB_STATUS, "none").orEmpty().ifBlank { "none" }
        if (status !in activeStatuses) {
            return OfflineAccessState(
                status = status,
                remainingMs = 0L,
                hasTrustedLease = prefs.contains(KEY_SUB_SYNC_ELAPSED_AT) || status != "none",
                isActive = false,
                requiresOnlineSync = status == "none",
            )
        }

        // A result of -1 means the countdown is untrusted, and 0 means the lease ran out during
        // this boot.
        val remainingMs = computeTrustedRemainingMs(context, prefs)
        return when {
            remainingMs < 0L -> OfflineAccessState(
                status = status,
                remainingMs = 0L,
                hasTrustedLease = false,
                isActive = false,
                requiresOnlineSync = true,
            )
            // An exhausted lease is reported as "expired" even though the stored status still says
            // active or grace.
            remainingMs == 0L -> OfflineAccessState(
                status = "expired",
                remainingMs = 0L,
                hasTrustedLease = true,
                isActive = false,
                requiresOnlineSync = false,
            )
            else -> OfflineAccessState(
                status = status,
                remainingMs = remainingMs,
                hasTrustedLease = true,
                isActive = true,
                requiresOnlineSync = false,
            )
        }
    }

    // Returns -1 when the stored lease cannot be trusted (missing, or from another boot session).
    private fun computeTrustedRemainingMs(context: Context, prefs: SharedPreferences): Long {
        // Missing keys default to 0 and -1, so a store that was never synced is rejected at once.
        val syncElapsedAt = prefs.getLong(KEY_SUB_SYNC_ELAPSED_AT, 0L)
        val remainingAtSync = prefs.getLong(KEY_SUB_REMAINING_AT_SYNC, -1L)
        if (syncElapsedAt <= 0L || remainingAtSync < 0L) return -1L

        val storedBootCount = prefs.getInt(KEY_SUB_BOOT_COUNT_AT_SYNC, Int.MIN_VALUE)
        val currentBootCount = getBootCount(context)
        val currentElapsed = SystemClock.elapsedRealtime()
        val storedBootMarker = prefs.getLong(KEY_SUB_BOOT_MARKER_AT_SYNC, Long.MIN_VALUE)
        val currentBootMarker = currentBootMarkerMs()

        // The boot count is preferred; the boot marker is checked only when either count is
        // unavailable, and if no marker was stored the check is skipped.
        if (storedBootCount != Int.MIN_VALUE && currentBootCount != Int.MIN_VALUE) {
            if (storedBootCount != currentBootCount) return -1L
        } else if (storedBootMarker != Long.MIN_VALUE) {
            if (kotlin.math.abs(currentBootMarker - storedBootMarker) > bootMarkerToleranceMs) {
                return -1L
            }
        }

        // Elapsed realtime running backwards means a reboot that the checks above did not catch.
        if (currentElapsed < syncElapsedAt) return -1L

        val elapsedSinceSync = currentElapsed - syncElapsedAt
        // Example: 3,600,000 ms remaining at sync and 600,000 ms elapsed since give 3,000,000 ms;
        // results below zero are clamped to 0.
        return (remainingAtSync - elapsedSinceSync).coerceAtLeast(0L)
    }

    /**
     * KEY_SUB_LAST_CHECK is not removed, so the last check time survives a cleared lease.
     */
    private fun SharedPreferences.Editor.clearLease(): SharedPreferences.Editor {
        return remove(KEY_SUB_EXPIRES_AT)
            .remove(KEY_SUB_STATUS)
            .remove(KEY_SUB_SYNC_ELAPSED_AT)
            .remove(KEY_SUB_SERVER_TIME_AT_SYNC)
            .remove(KEY_SUB_REMAINING_AT_SYNC)
            .remove(KEY_SUB_BOOT_COUNT_AT_SYNC)
            .remove(KEY_SUB_BOOT_MARKER_AT_SYNC)
    }

    private fun computeRemainingMs(sub: JSONObject, serverTimeMs: Long, paidUntilMs: Long): Long {
        // The server's remaining_seconds wins; otherwise the gap from server time to paid_until is
        // used, clamped at zero.
        val remainingSeconds = sub.optLong("remaining_seconds", -1L)
        if (remainingSeconds >= 0L) {
            return remainingSeconds * 1_000L
        }
        if (paidUntilMs > 0L && serverTimeMs > 0L) {
            return (paidUntilMs - serverTimeMs).coerceAtLeast(0L)
        }
        return 0L
    }

    /**
     * Without server_time, it is inferred as paid_until minus remaining_seconds, e.g. paid_until P
     * with 120 s remaining gives P − 120000.
     */
    private fun parseServerTimeMs(json: JSONObject, sub: JSONObject): Long {
        val rootServerTimeMs = parseIsoMs(json.optString("server_time"))
        if (rootServerTimeMs > 0L) return rootServerTimeMs

        val paidUntilMs = parseIsoMs(sub.optString("paid_until"))
        val remainingSeconds = sub.optLong("remaining_seconds", -1L)
        if (paidUntilMs > 0L && remainingSeconds >= 0L) {
            return (paidUntilMs - remainingSeconds * 1_000L).coerceAtLeast(0L)
        }
        return 0L
    }

    /**
     * Blank or unparseable ISO-8601 text gives 0, which callers treat as unknown.
     */
    private fun parseIsoMs(value: String?): Long {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return 0L
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrDefault(0L)
    }

    /**
     * Int.MIN_VALUE marks an unreadable boot count and makes computeTrustedRemainingMs fall back
     * to the boot marker.
     */
    private fun getBootCount(context: Context): Int {
        return runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        }.getOrDefault(Int.MIN_VALUE)
    }

    /**
     * Approximate wall time of the last boot; it stays constant within one boot unless the wall
     * clock is changed.
     */
    private fun currentBootMarkerMs(): Long {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }
}
