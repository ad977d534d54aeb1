/*
 * Detects a new install or update by comparing a versionCode:lastUpdateTime marker with the one
 * saved in a file under noBackupFilesDir. On a mismatch it first reads the values to keep into
 * locals, then wipes databases, every SharedPreferences file, the internal and cache directories
 * and the app_ directories. It then writes the kept values back into vpn_prefs and saves the new
 * marker last. The marker must come after the wipe because clearInternalDirs empties
 * noBackupFilesDir. If the process dies before that, the mismatch remains and the wipe repeats on
 * the next call.
 */
package com.jallalix.vpn

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * При первом запуске после обновления или установки APK (новый/обновлённый пакет) очищаем всё
 * локальное хранилище приложения: SharedPreferences, файлы, БД, cache, кроме beta-ключа,
 * кода пользователя, реферальных данных, режима энергосбережения и данных подписки.
 */
object AppUpgradeCleanup {

    private const val TAG = "AppUpgradeCleanup"
    private const val PREFS_VPN = "vpn_prefs"
    private const val KEY_BETA_ACTIVATED = "beta_activated"
    private const val KEY_USER_CODE = "user_code"
    private const val KEY_REFERRAL_ALIAS = "referral_alias"
    private const val KEY_APPLIED_REFERRAL_CODE = "applied_referral_code"
    /**
     * Never carried over: after a wipe this key is always written back as false.
     */
    private const val KEY_RUN_REQUESTED = "vpn_run_requested"
    private const val KEY_ENERGY_SAVING_MODE = "energy_saving_vpn_mode"
    private const val MARKER_FILE = "upgrade_cleanup_marker.txt"

    private data class AppInstallInfo(val versionCode: Int, val lastUpdateTime: Long)

    private fun getAppInstallInfo(context: Context): AppInstallInfo? {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            AppInstallInfo(
                versionCode = PackageInfoCompat.getLongVersionCode(info).toInt(),
                lastUpdateTime = info.lastUpdateTime
            )
        } catch (_: Exception) {
            // Any lookup failure yields null, and runIfNeeded then returns without touching any
            // data.
            null
        }
    }

    /**
     * Если с последнего запуска обновили или установили APK — полностью очищаем локальные
     * данные приложения, сохраняя beta-ключ и прочие важные настройки.
     */
    fun runIfNeeded(context: Context) {
        val info = getAppInstallInfo(context) ?: return
        // For versionCode 42 and lastUpdateTime 1000 the marker is "42:1000". A reinstall of the
        // same version changes lastUpdateTime and so still triggers the wipe.
        val currentMarker = "${info.versionCode}:${info.lastUpdateTime}"
        val markerFile = File(context.noBackupFilesDir, MARKER_FILE)
        // A missing or unreadable file gives null, which never matches, so the first run always
        // wipes.
        val savedMarker = runCatching { markerFile.readText().trim() }.getOrNull()
        if (savedMarker == currentMarker) return

        val vpnPrefs = context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
        val keepBeta = vpnPrefs.getBoolean(KEY_BETA_ACTIVATED, false)
        val keepUserCode = vpnPrefs.getString(KEY_USER_CODE, null)
        val keepReferralAlias = vpnPrefs.getString(KEY_REFERRAL_ALIAS, null)
        val keepAppliedReferralCode = vpnPrefs.getString(KEY_APPLIED_REFERRAL_CODE, null)
        val keepEnergySaving = vpnPrefs.getBoolean(KEY_ENERGY_SAVING_MODE, false)
        // Whatever this captures is handed back to ReferralInvitePrefs.restoreAfterUpgrade once
        // the wipe is done.
        val keepReferralInviteState = ReferralInvitePrefs.copyStateForUpgrade(vpnPrefs)
        // The subscription keys are read with fallbacks of 0, -1 and MIN_VALUE. If sub_status
        // exists but another key is absent, that fallback is what gets written back.
        val keepSubExpiresAt = vpnPrefs.getLong("sub_expires_at_ms", 0L)
        val keepSubStatus = vpnPrefs.getString("sub_status", null)
        val keepSubLastCheck = vpnPrefs.getLong("sub_last_check_ms", 0L)
        val keepSubSyncElapsedAt = vpnPrefs.getLong("sub_sync_elapsed_ms", 0L)
        val keepSubServerTimeAtSync = vpnPrefs.getLong("sub_server_time_at_sync_ms", 0L)
        val keepSubRemainingAtSync = vpnPrefs.getLong("sub_remaining_at_sync_ms", -1L)
        val keepSubBootCountAtSync = vpnPrefs.getInt("sub_boot_count_at_sync", Int.MIN_VALUE)
        val keepSubBootMarkerAtSync = vpnPrefs.getLong("sub_boot_marker_at_sync_ms", Long.MIN_VALUE)

        Log.i(TAG, "App update/install detected (marker ${savedMarker} -> $currentMarker), hard-cleaning local data")

        // Every value needed later has been read above. From here on vpnPrefs reads as empty,
        // because clearAllSharedPrefs clears the same cached instance.
        clearDatabases(context)
        clearAllSharedPrefs(context)
        clearInternalDirs(context)
        clearAppDirs(context)

        // Повторно сохраняем только важные данные после обновления.
        context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BETA_ACTIVATED, keepBeta)
            .putBoolean(KEY_RUN_REQUESTED, false)
            .apply()
        // Null or blank strings are skipped, so the key stays absent rather than holding an empty
        // value. The two referral keys below follow the same rule.
        if (!keepUserCode.isNullOrBlank()) {
            context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER_CODE, keepUserCode)
                .apply()
        }
        if (!keepReferralAlias.isNullOrBlank()) {
            context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_REFERRAL_ALIAS, keepReferralAlias)
                .apply()
        }
        if (!keepAppliedReferralCode.isNullOrBlank()) {
            context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_APPLIED_REFERRAL_CODE, keepAppliedReferralCode)
                .apply()
        }
        // Written unconditionally, so a previously absent key now reads explicitly as false.
        context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENERGY_SAVING_MODE, keepEnergySaving)
            .apply()
        context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
            .edit()
            .also { ReferralInvitePrefs.restoreAfterUpgrade(it, keepReferralInviteState) }
            .apply()
        // All eight subscription keys come back together only when sub_status is non-blank;
        // otherwise every one of them stays cleared.
        if (!keepSubStatus.isNullOrBlank()) {
            context.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
                .edit()
                .putLong("sub_expires_at_ms", keepSubExpiresAt)
                .putString("sub_status", keepSubStatus)
                .putLong("sub_last_check_ms", keepSubLastCheck)
                .putLong("sub_sync_elapsed_ms", keepSubSyncElapsedAt)
                .putLong("sub_server_time_at_sync_ms", keepSubServerTimeAtSync)
                .putLong("sub_remaining_at_sync_ms", keepSubRemainingAtSync)
                .putInt("sub_boot_count_at_sync", keepSubBootCountAtSync)
                .putLong("sub_boot_marker_at_sync_ms", keepSubBootMarkerAtSync)
                .apply()
        }

        // A failed write is ignored and leaves no current marker, so the whole wipe runs again on
        // the next call.
        runCatching {
            context.noBackupFilesDir.mkdirs()
            markerFile.writeText(currentMarker)
        }
    }

    private fun clearDatabases(context: Context) {
        // Each deletion has its own runCatching, so one database that fails to delete does not
        // stop the rest.
        runCatching {
            context.databaseList().forEach { name ->
                runCatching { context.deleteDatabase(name) }
            }
        }
    }

    private fun clearAllSharedPrefs(context: Context) {
        // Names come from the XML files on disk; for example, shared_prefs/vpn_prefs.xml gives
        // vpn_prefs.
        val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        val prefsNames = sharedPrefsDir.listFiles()
            ?.mapNotNull { file -> file.name.removeSuffix(".xml").takeIf { it.isNotBlank() } }
            ?.distinct()
            ?: emptyList()
        // clear().commit() runs synchronously through the Context's cached instance, so objects
        // already obtained, such as vpnPrefs, also read as empty. Deleting the files alone would
        // leave those in-memory values in place.
        prefsNames.forEach { name ->
            runCatching { context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit() }
        }
        // Дополнительно удаляем сами файлы настроек.
        runCatching {
            // The files themselves are then deleted, and the writes in runIfNeeded recreate
            // vpn_prefs.xml afterwards.
            sharedPrefsDir.listFiles()?.forEach { runCatching { it.delete() } }
        }
    }

    private fun clearInternalDirs(context: Context) {
        // This also removes the marker file, which is why runIfNeeded writes it only at the end.
        deleteContents(context.filesDir)
        deleteContents(context.cacheDir)
        deleteContents(context.codeCacheDir)
        deleteContents(context.noBackupFilesDir)
        runCatching { deleteContents(context.externalCacheDir) }
    }

    private fun clearAppDirs(context: Context) {
        val dataDir = File(context.applicationInfo.dataDir)
        // Directories named app_* are the ones Context.getDir creates. Only their contents are
        // removed; the directories themselves stay.
        dataDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("app_") }
            ?.forEach { deleteContents(it) }
    }

    private fun deleteContents(dir: File?) {
        if (dir == null || !dir.exists() || !dir.isDirectory) return
        // Depth-first: a subdirectory is emptied before its own delete, since File.delete fails on
        // a non-empty directory. dir itself is never deleted.
        dir.listFiles()?.forEach { child ->
            if (child.isDirectory) deleteContents(child)
            runCatching { child.delete() }
        }
    }
}
