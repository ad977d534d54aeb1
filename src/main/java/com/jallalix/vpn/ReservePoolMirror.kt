/*
 * Downloads a list of links, turns them into numbered JSON config files in the private "xray"
 * directory, and remembers the fetch time and the fetcher's fingerprint to skip repeated work.
 * bootstrapActiveFromReserve first makes sure those files exist, then asks ConfigSelector to
 * switch to them and turns on emergency mode. Success generally means that xray_reserve_0.json is
 * present.
 */
package com.jallalix.vpn

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File

object ReservePoolMirror {
    private const val TAG = "ReservePoolMirror"
    private const val PREFS = "vpn_prefs"
    private const val KEY_LAST_FETCH_MS = "yandex_pool_last_fetch_ms"
    private const val KEY_LAST_SHA256 = "yandex_pool_last_sha256"
    private const val FETCH_DEBOUNCE_MS = 6 * 60 * 60 * 1000L
    private const val DEFAULT_PUBLIC_FILE_URL = "https://disk.example/i/reserve-pool"
    private const val MAX_LINKS = 1000

    suspend fun ensureReserveFiles(context: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val configDir = context.getDir("xray", Context.MODE_PRIVATE)
        configDir.mkdirs()
        val reserve0 = File(configDir, "xray_reserve_0.json")
        val now = System.currentTimeMillis()
        val lastFetchMs = prefs.getLong(KEY_LAST_FETCH_MS, 0L)
        // Skips the network for 6 × 60 × 60 × 1000 = 21,600,000 ms after the last fetch, but only
        // while the first reserve file exists.
        if (!force && reserve0.exists() && lastFetchMs > 0L && now - lastFetchMs < FETCH_DEBOUNCE_MS) {
            return@withContext true
        }
        val (links, sha) = YandexPoolFetcher.fetchTxtLinks(DEFAULT_PUBLIC_FILE_URL)
        // An empty fetch keeps whatever files are already there.
        if (links.isEmpty()) {
            return@withContext reserve0.exists()
        }
        val selected = links.take(MAX_LINKS)
        val previousSha = prefs.getString(KEY_LAST_SHA256, null)
        // An unchanged fingerprint only refreshes the timestamp, which restarts the six-hour
        // window.
        if (!force && sha != null && previousSha != null && sha == previousSha && reserve0.exists()) {
            prefs.edit().putLong(KEY_LAST_FETCH_MS, now).apply()
            return@withContext true
        }
        try {
            val configs = ConfigGenerator.generateMultiple(selected, ShareProxyPrefs.toGeneratorOptions(context))
            configs.forEachIndexed { index, json ->
                File(configDir, "xray_reserve_$index.json").writeText(json)
            }

            // Remove leftover files from a previous, larger pool
            var index = configs.size
            // This stops at the first gap in the numbering. For example, five old files and three
            // new ones means files 3 and 4 are deleted.
            while (File(configDir, "xray_reserve_$index.json").exists()) {
                File(configDir, "xray_reserve_$index.json").delete()
                index++
            }

            // A missing fingerprint is stored as an empty string, so the next fetch with a
            // fingerprint will not match it.
            prefs.edit()
                .putLong(KEY_LAST_FETCH_MS, now)
                .putString(KEY_LAST_SHA256, sha ?: "")
                .putString("reserve_vless_list", JSONArray(selected).toString())
                .apply()

            Log.i(TAG, "Reserve pool mirror saved: ${configs.size} configs")
            configs.isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save reserve mirror: ${e.message}")
            reserve0.exists()
        }
    }

    suspend fun bootstrapActiveFromReserve(context: Context): Boolean {
        val ready = ensureReserveFiles(context, force = false)
        if (!ready) return false
        val switched = ConfigSelector.selectFromReservePool(context)
        if (!switched) return false
        // Emergency mode is set only after the switch succeeds, even if the runtime check below
        // then fails.
        VpnStatus.setEmergencyMode(true)
        return ConfigLoader.isRuntimeConfigReady(context)
    }
}
