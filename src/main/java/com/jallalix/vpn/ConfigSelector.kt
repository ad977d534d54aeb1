package com.jallalix.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Selects the best V2Ray config by measuring proxy latency via Xray-core.
 * If only one config is given, skips measurement.
 * After connecting, verifies YouTube is reachable through the proxy.
 */
object ConfigSelector {
    private const val TAG = "ConfigSelector"
    private const val YOUTUBE_CHECK_TIMEOUT_MS = 5000
    /**
     * SOCKS_PORT is used by checkYouTube, so changing it here without changing the config inbound
     * breaks the post-connect check.
     */
    private const val SOCKS_PORT = 10808  // Must match the proxy config SOCKS inbound port
    private const val TCP_TIMEOUT_MS = 3000
    private const val POST_CONNECT_DELAY_MS = 3000L // Delay after VPN connects before checking

    /**
     * Select the best config from a list of V2Ray config JSONs using Xray-core latency.
     * Writes the winner to the standard location and sorted arrays to disk.
     */
    suspend fun selectBest(context: Context, configs: List<String>): Boolean {
        // Returns false without touching any file on disk.
        if (configs.isEmpty()) {
            Log.w(TAG, "No configs to select from")
            return false
        }

        // 1. Filter out banned configs
        val validConfigs = configs.filter { !ConfigBlocklist.isBanned(context, it) }
        // If every config is banned, the blocklist is ignored rather than returning with no
        // connection attempt.
        val candidates = if (validConfigs.isNotEmpty()) {
            Log.i(TAG, "Filtering ${configs.size - validConfigs.size} banned configs")
            validConfigs
        } else {
            Log.w(TAG, "All configs banned! Ignoring blocklist to allow connection attempt.")
            configs
        }

        if (candidates.size == 1) {
            Log.i(TAG, "Single candidate config, using directly")
            writeConfig(context, candidates[0])
            // Also write as the only array entry, removing stale entries from an earlier run
            val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
            File(runtimeDir, "xray_config_0.json").writeText(candidates[0])
            var staleIdx = 1
            while (File(runtimeDir, "xray_config_$staleIdx.json").delete()) staleIdx++
            return true
        }

        // Measure latency in parallel using Xray-core
        val results = withContext(Dispatchers.IO) {
            // If any measurement throws, awaitAll rethrows and selectBest exits without writing
            // any config.
            candidates.mapIndexed { index, configJson ->
                async {
                    val latency = measureLatency(context, configJson, index)
                    Pair(configJson, latency)
                }
            }.awaitAll()
        }

        // Sort by latency (fastest first)
        val sortedResults = results.sortedBy { it.second }
        val best = sortedResults.first()

        // Long.MAX_VALUE marks a timeout, so if the fastest result is MAX_VALUE then every
        // candidate failed.
        if (best.second == Long.MAX_VALUE) {
            Log.w(TAG, "No servers reachable, using first candidate as fallback")
            writeConfig(context, candidates[0])
        } else {
            Log.i(TAG, "Selected config with latency ${best.second}ms")
            writeConfig(context, best.first)
        }

        // Write ALL sorted configs to disk as fallbacks
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)

        try {
            // Clean up old config files first
            var idx = 0
            // Stale entries must go before rewriting, because verifyAndSwitch reads xray_config_N
            // until the first missing index. If five files exist and only three are rewritten, #3
            // and #4 would still be read. The loop stops at the first gap, which is enough only
            // while the files stay contiguous from 0.
            while (File(runtimeDir, "xray_config_$idx.json").exists()) {
                File(runtimeDir, "xray_config_$idx.json").delete()
                idx++
            }

            // Write new sorted configs
            sortedResults.forEachIndexed { rank, (configJson, _) ->
                File(runtimeDir, "xray_config_$rank.json").writeText(configJson)
            }
            Log.i(TAG, "Sorted ${sortedResults.size} configs written to disk")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write sorted configs: ${e.message}")
        }

        return true
    }

    /**
     * Called AFTER VPN connects. Waits a moment, then checks if YouTube is reachable.
     * If YouTube is not reachable, switches to another config from the sorted array.
     * @return true if a different config was selected and needs reconnection
     */
    suspend fun verifyAndSwitch(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            // Gives the tunnel time to come up. Checking at once could fail and trigger a needless
            // switch.
            delay(POST_CONNECT_DELAY_MS)

            Log.i(TAG, "Post-connect: checking YouTube connectivity...")
            if (checkYouTube()) {
                Log.i(TAG, "Post-connect: YouTube OK ✓")
                return@withContext false  // No switch needed
            }

            Log.w(TAG, "Post-connect: YouTube NOT reachable, trying other configs...")

            val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
            val configs = mutableListOf<Pair<Int, String>>()
            var idx = 0
            while (true) {
                val f = File(runtimeDir, "xray_config_$idx.json")
                if (!f.exists()) break
                configs.add(Pair(idx, f.readText()))
                idx++
            }

            // With zero or one array entry there is nothing else to switch to.
            if (configs.size <= 1) {
                Log.w(TAG, "Only one config available, can't switch")
                return@withContext false
            }

            // Find which config is currently loaded
            val currentConfig = File(runtimeDir, "xray_config.json")
            val currentText = if (currentConfig.exists()) currentConfig.readText() else ""
            // Matching is by exact file text, so the first identical entry wins. If
            // xray_config.json is missing or matches no entry, currentIdx is -1 and entry #0
            // becomes the pick.
            val currentIdx = configs.indexOfFirst { it.second == currentText }

            // Switch to the next config after the current one
            for ((i, configText) in configs) {
                if (i <= currentIdx) continue  // Skip the current one and those tried before it

                Log.i(TAG, "Trying config #$i...")
                writeConfig(context, configText)

                // Signal that we need to reconnect with this new config
                return@withContext true
            }

            Log.w(TAG, "No alternate configs to try")
            return@withContext false
        }
    }

    /** Check if YouTube is reachable through the SOCKS5 proxy */
    private fun checkYouTube(): Boolean {
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT))
            val conn = URL("https://www.youtube.com").openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = YOUTUBE_CHECK_TIMEOUT_MS
            conn.readTimeout = YOUTUBE_CHECK_TIMEOUT_MS
            conn.requestMethod = "HEAD"
            conn.instanceFollowRedirects = false

            val code = conn.responseCode
            conn.disconnect()

            Log.d(TAG, "YouTube check: HTTP $code")
            // Redirects are not followed, so a 3xx reply also counts as success. Any HTTP answer
            // proves traffic passed through the proxy.
            code in 200..399
        } catch (e: Exception) {
            Log.d(TAG, "YouTube check failed: ${e.message}")
            false
        }
    }

    /** Measure real proxy latency using Xray-core */
    private fun measureLatency(context: Context, configJson: String, index: Int): Long {
        val latency = XrayRunner.measureLatency(context, configJson)
        Log.d(TAG, "Config #$index: latency ${if (latency == Long.MAX_VALUE) "TIMEOUT" else "${latency}ms"}")
        return latency
    }

    /**
     * Select the best config from the reserve pool using latency measurement.
     */
    suspend fun selectFromReservePool(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
            
            // Read all reserve configs
            val reserveConfigs = mutableListOf<String>()
            var idx = 0
            while (true) {
                val f = File(runtimeDir, "xray_reserve_$idx.json")
                if (!f.exists()) break
                reserveConfigs.add(f.readText())
                idx++
            }

            // An empty reserve pool or a gap at index 0 means nothing is read, so false is
            // returned and the current files stay as they are.
            if (reserveConfigs.isEmpty()) {
                Log.w(TAG, "No reserve configs available")
                return@withContext false
            }

            Log.i(TAG, "Selecting from ${reserveConfigs.size} reserve configs")

            // Filter out banned configs
            val validConfigs = reserveConfigs.filter { !ConfigBlocklist.isBanned(context, it) }
            val candidates = if (validConfigs.isNotEmpty()) {
                Log.i(TAG, "Filtering ${reserveConfigs.size - validConfigs.size} banned reserve configs")
                validConfigs
            } else {
                Log.w(TAG, "All reserve configs banned! Using all anyway.")
                reserveConfigs
            }

            // If only one candidate, use it directly
            if (candidates.size == 1) {
                writeConfig(context, candidates[0])
                File(runtimeDir, "xray_config_0.json").writeText(candidates[0])
                var staleIdx = 1
                while (File(runtimeDir, "xray_config_$staleIdx.json").delete()) staleIdx++
                return@withContext true
            }

            // Measure latency in parallel using Xray-core
            val results = candidates.mapIndexed { i, configJson ->
                async {
                    val latency = measureLatency(context, configJson, i)
                    Pair(configJson, latency)
                }
            }.awaitAll()

            val sortedResults = results.sortedBy { it.second }
            val best = sortedResults.first()

            if (best.second == Long.MAX_VALUE) {
                Log.w(TAG, "No reserve servers reachable, using first candidate")
                writeConfig(context, candidates[0])
            } else {
                Log.i(TAG, "Selected reserve config with latency ${best.second}ms")
                writeConfig(context, best.first)
            }

            // Write sorted configs as the new array for future fallback
            try {
                var cleanIdx = 0
                while (File(runtimeDir, "xray_config_$cleanIdx.json").exists()) {
                    File(runtimeDir, "xray_config_$cleanIdx.json").delete()
                    cleanIdx++
                }
                sortedResults.forEachIndexed { rank, (configJson, _) ->
                    File(runtimeDir, "xray_config_$rank.json").writeText(configJson)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write sorted reserve configs: ${e.message}")
            }

            true
        }
    }

    /**
     * Writes the active config that the other methods compare against and overwrite. The array
     * files are left untouched.
     */
    private fun writeConfig(context: Context, configJson: String) {
        val configDir = context.getDir("xray", Context.MODE_PRIVATE)
        configDir.mkdirs()
        File(configDir, "xray_config.json").writeText(configJson)
        Log.i(TAG, "Config written to xray_config.json")
    }
}
