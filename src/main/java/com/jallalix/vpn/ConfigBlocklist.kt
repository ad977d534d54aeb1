/*
 * Keeps a time-limited ban list of configuration strings in a private SharedPreferences file,
 * keyed by the decimal text of the config's hashCode with an expiry time in epoch milliseconds as
 * the value. ban writes an entry and then prunes all expired ones. isBanned reads a single entry
 * and drops it once it has expired. clear wipes the whole file.
 */
package com.jallalix.vpn

import android.content.Context

object ConfigBlocklist {
    private const val PREFS_NAME = "config_blocklist"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val BAN_DURATION_MS = 30 * 60 * 1000L // 30 минут
    private const val TAG = "ConfigBlocklist"

    /**
     * Добавляет конфиг в блоклист на 30 минут.
     * Хранит hashCode конфига, а не само значение.
     */
    fun ban(context: Context, configJson: String) {
        val hash = configJson.hashCode().toString()
        // Banning the same config again overwrites its entry, so the window restarts from the
        // latest call.
        val expiryMs = System.currentTimeMillis() + BAN_DURATION_MS
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(hash, expiryMs).apply()
        android.util.Log.i(TAG, "Banned config hash $hash until $expiryMs")
        cleanup(context)
    }

    /**
     * Проверяет, находится ли конфиг в блоклисте.
     * Если запись этого конфига устарела, удаляет её.
     */
    fun isBanned(context: Context, configJson: String): Boolean {
        val hash = configJson.hashCode().toString()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val expiryMs = prefs.getLong(hash, 0L)
        val now = System.currentTimeMillis()

        // A missing key reads as 0, which is never after now, so an unknown config is reported as
        // not banned.
        if (expiryMs > now) {
            android.util.Log.d(TAG, "Config hash $hash is banned (${expiryMs} > $now)")
            return true
        }
        // Only an entry that existed and has passed is removed, so a lookup of an unknown config
        // causes no write.
        if (expiryMs > 0) {
            // Запись устарела — удаляем
            prefs.edit().remove(hash).apply()
        }
        return false
    }

    /**
     * Удаляет все устаревшие записи блоклиста.
     */
    private fun cleanup(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        var hasChanges = false

        for ((hash, expiryMs) in prefs.all) {
            // Values that are not Long are left in place; an entry expiring exactly at now
            // survives this pass.
            if (expiryMs is Long && expiryMs < now) {
                editor.remove(hash)
                hasChanges = true
            }
        }

        // The editor is applied only when something was removed.
        if (hasChanges) {
            editor.apply()
        }
    }

    /**
     * Очищает весь блоклист.
     */
    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        android.util.Log.i(TAG, "Cleared all blocklist entries")
    }
}
