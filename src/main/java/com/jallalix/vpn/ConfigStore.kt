/*
 * Turns an API JSON response into generated config files in the app-private "xray" directory, then
 * copies or selects one of them as the active xray_config.json. saveFromApiJson writes the primary
 * file, the reserve set, the numbered pool set and SharedPreferences entries. The apply, rotate
 * and recovery methods later fill the active slot from those files according to the stored
 * primary-mode flag, and set VpnStatus emergency mode to match the source. File names are the
 * shared state: numbered sets are expected to run from index 0 with no gaps. Reads patch the files
 * through normalizeRuntimeConfigs first; saveFromApiJson patches them after writing.
 */
package com.jallalix.vpn

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ConfigStore {
    /**
     * One SharedPreferences file holds the mode flag, the saved links and the subscription URL for
     * every method here.
     */
    private const val PREFS = "vpn_prefs"
    private const val KEY_PRIMARY_MODE_ENABLED = "primary_mode_enabled"
    private const val TAG = "ConfigStore"

    /**
     * Returns true when a primary link or any pool candidate was found, even if generation or a
     * file write then failed and was only logged. With overwriteActiveConfig false,
     * xray_config.json is left untouched.
     */
    fun saveFromApiJson(context: Context, json: JSONObject, overwriteActiveConfig: Boolean): Boolean {
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
        if (!runtimeDir.exists()) runtimeDir.mkdirs()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val generatorOptions = ShareProxyPrefs.toGeneratorOptions(context)
        // Runs before any link handling, so the mode flag is stored even when the response carries
        // no links.
        saveConnectionModePreference(context, json)

        // ── 1. Save primary_config (falls back to the first entry of "configs") ──────────
        val primaryLink: String? = when {
            // If primary_config is present but blank, the result is null and "configs" is not
            // consulted: {"primary_config":" ","configs":["a"]} gives no primary link.
            json.has("primary_config") && !json.isNull("primary_config") ->
                json.optString("primary_config", "").trim().ifEmpty { null }
            json.has("configs") && !json.isNull("configs") -> {
                val arr = json.optJSONArray("configs")
                if (arr != null && arr.length() > 0) arr.optString(0, "").trim().ifEmpty { null } else null
            }
            else -> null
        }

        if (primaryLink != null) {
            try {
                val generatedPrimary = ConfigGenerator.generate(primaryLink, generatorOptions)
                File(runtimeDir, "xray_primary.json").writeText(generatedPrimary)

                // Stored only after the file write succeeds, because an exception jumps straight
                // to the catch.
                prefs.edit().putString("primary_vless", primaryLink).apply()

            } catch (e: Exception) {
                Log.w(TAG, "Failed to save primary config: ${e.message}")
            }
        }

        // ── 2. Save reserve_configs (stored for fallback) ────────
        val reserveLinks = mutableListOf<String>()
        if (json.has("reserve_configs") && !json.isNull("reserve_configs")) {
            val arr = json.optJSONArray("reserve_configs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val link = arr.optString(i, "").trim()
                    if (link.isNotEmpty()) reserveLinks += link
                }
            }
        }

        if (reserveLinks.isNotEmpty()) {
            try {
                val generated = ConfigGenerator.generateMultiple(reserveLinks, generatorOptions)
                generated.forEachIndexed { index, cfg ->
                    File(runtimeDir, "xray_reserve_$index.json").writeText(cfg)
                }

                // Deletes leftovers from an earlier, larger set: if files 0–4 existed and 3 are
                // generated now, files 3 and 4 go. The loop stops at the first missing index.
                var idx = generated.size
                while (File(runtimeDir, "xray_reserve_$idx.json").exists()) {
                    File(runtimeDir, "xray_reserve_$idx.json").delete()
                    idx++
                }

                // The link list is stored only when generation and all file writes succeeded.
                val arr = JSONArray(reserveLinks)
                prefs.edit().putString("reserve_vless_list", arr.toString()).apply()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to save reserve configs: ${e.message}")
            }
        }

        // ── 3. Collect ALL candidates for the fast pool (configs + subscription) ─────────
        // "subscription_url" field = additional links fetched from the subscription URL.
        val allLinks = linkedSetOf<String>()

        // The configs array is read again here, so the first entry, possibly already used as
        // primary, also joins the pool. The linked set drops duplicates and keeps first-seen
        // order.
        if (json.has("configs") && !json.isNull("configs")) {
            val arr = json.optJSONArray("configs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val link = arr.optString(i, "").trim()
                    if (link.isNotEmpty()) allLinks += link
                }
            }
        }

        // subscription_url — additional servers (externally-hosted config list).
        val subscriptionUrl = json.optString("subscription_url", "").trim()
        // The subscription is fetched within this call. A non-blank URL is remembered, and a blank
        // or missing one clears the stored URL. Fetched links are appended after the API configs.
        if (subscriptionUrl.isNotEmpty()) {
            prefs.edit().putString("subscription_url", subscriptionUrl).apply()
            val subConfigs = SubscriptionFetcher.fetch(subscriptionUrl)
            if (subConfigs.isNotEmpty()) allLinks += subConfigs
        } else {
            prefs.edit().remove("subscription_url").apply()
        }

        val candidates = allLinks.toList()

        // ── 4. Generate numbered runtime configs for fast pool ────────────────────────────
        if (candidates.isNotEmpty()) {
            try {
                val generated = ConfigGenerator.generateMultiple(candidates, generatorOptions)
                generated.forEachIndexed { index, cfg ->
                    File(runtimeDir, "xray_config_$index.json").writeText(cfg)
                }

                // Remove stale config files beyond generated count
                var idx = generated.size
                while (File(runtimeDir, "xray_config_$idx.json").exists()) {
                    File(runtimeDir, "xray_config_$idx.json").delete()
                    idx++
                }

                // xray_config.json: primary gets HARD priority
                if (overwriteActiveConfig) {
                    // The primary link is generated again and wins over the pool. Without one, the
                    // first generated pool entry becomes active.
                    val active = primaryLink?.let { ConfigGenerator.generate(it, generatorOptions) }
                        ?: generated.firstOrNull()
                    if (active != null) File(runtimeDir, "xray_config.json").writeText(active)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to save numbered configs: ${e.message}")
            }
        } else if (overwriteActiveConfig && primaryLink != null) {
            // No fallback candidates but we have primary — write it as active
            try {
                val generated = ConfigGenerator.generate(primaryLink, generatorOptions)
                File(runtimeDir, "xray_config.json").writeText(generated)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to write xray_config.json from primary: ${e.message}")
            }
        }

        // Runs after all writes, so newly written files get the share-proxy patch before they are
        // used.
        normalizeRuntimeConfigs(context)
        return primaryLink != null || candidates.isNotEmpty()
    }

    /**
     * Defaults to false when the flag was never saved, which sends applyDesiredRuntimeConfig down
     * the reserve path.
     */
    fun isPrimaryModeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_PRIMARY_MODE_ENABLED, false)
    }

    fun saveConnectionModePreference(context: Context, json: JSONObject) {
        // A missing or null key keeps the stored flag as it is. Only an explicit value overwrites
        // it.
        if (!json.has("primary_mode_enabled") || json.isNull("primary_mode_enabled")) {
            return
        }
        val enabled = json.optBoolean("primary_mode_enabled", false)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIMARY_MODE_ENABLED, enabled)
            .apply()
    }

    /**
     * allowReserveBootstrap only matters in reserve mode.
     */
    suspend fun applyDesiredRuntimeConfig(context: Context, allowReserveBootstrap: Boolean): Boolean {
        return if (isPrimaryModeEnabled(context)) {
            applyPrimaryRuntimeConfig(context)
        } else {
            applyReserveRuntimeConfig(context, allowReserveBootstrap)
        }
    }

    /**
     * Ignores the stored mode flag. The non-reserve branch skips xray_primary.json and selects
     * from the numbered pool only.
     */
    suspend fun rotateRuntimeConfig(context: Context, useReservePool: Boolean): Boolean {
        return if (useReservePool) {
            applyReserveRuntimeConfig(context, true)
        } else {
            applyPrimaryCandidateRuntimeConfig(context)
        }
    }

    /**
     * Synchronous and involves no selection. An existing non-empty active file counts as recovered
     * at once.
     */
    fun ensureRuntimeConfigForRecovery(context: Context): Boolean {
        normalizeRuntimeConfigs(context)
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
        val activeFile = File(runtimeDir, "xray_config.json")
        if (activeFile.exists() && activeFile.length() > 0) return true

        val primaryFile = File(runtimeDir, "xray_primary.json")
        val reserveFile = File(runtimeDir, "xray_reserve_0.json")
        val numberedFile = File(runtimeDir, "xray_config_0.json")
        val preferPrimary = isPrimaryModeEnabled(context)
        // Tries the mode-preferred file first, then the other mode's file, then pool file 0. Only
        // a reserve source turns emergency mode on.
        val source = when {
            preferPrimary && primaryFile.exists() && primaryFile.length() > 0 -> {
                VpnStatus.setEmergencyMode(false)
                primaryFile
            }
            !preferPrimary && reserveFile.exists() && reserveFile.length() > 0 -> {
                VpnStatus.setEmergencyMode(true)
                reserveFile
            }
            primaryFile.exists() && primaryFile.length() > 0 -> {
                VpnStatus.setEmergencyMode(false)
                primaryFile
            }
            reserveFile.exists() && reserveFile.length() > 0 -> {
                VpnStatus.setEmergencyMode(true)
                reserveFile
            }
            numberedFile.exists() && numberedFile.length() > 0 -> {
                VpnStatus.setEmergencyMode(false)
                numberedFile
            }
            else -> null
        } ?: return false

        return try {
            // Copies the raw text. The normalize call above has already patched the source file.
            activeFile.writeText(source.readText())
            Log.i(TAG, "Recovered runtime config from ${source.name}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to recover runtime config: ${e.message}")
            false
        }
    }

    private suspend fun applyPrimaryRuntimeConfig(context: Context): Boolean {
        normalizeRuntimeConfigs(context)
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
        val primaryFile = File(runtimeDir, "xray_primary.json")
        if (primaryFile.exists()) {
            // An empty primary file falls through to pool selection, just as a missing one does.
            val primaryJson = withContext(Dispatchers.IO) { primaryFile.readText() }
            if (primaryJson.isNotEmpty()) {
                withContext(Dispatchers.IO) { File(runtimeDir, "xray_config.json").writeText(primaryJson) }
                VpnStatus.setEmergencyMode(false)
                Log.i(TAG, "Applied primary runtime config")
                return true
            }
        }

        return applyPrimaryCandidateRuntimeConfig(context)
    }

    private suspend fun applyPrimaryCandidateRuntimeConfig(context: Context): Boolean {
        normalizeRuntimeConfigs(context)
        val configs = withContext(Dispatchers.IO) { readNumberedConfigs(context) }
        if (configs.isEmpty()) return false
        val selected = ConfigSelector.selectBest(context, configs)
        if (selected) VpnStatus.setEmergencyMode(false)
        // Succeeds only if ConfigSelector picked a config and ConfigLoader then reports the
        // runtime config ready.
        return selected && ConfigLoader.isRuntimeConfigReady(context)
    }

    private suspend fun applyReserveRuntimeConfig(context: Context, allowReserveBootstrap: Boolean): Boolean {
        normalizeRuntimeConfigs(context)
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
        // The mirror bootstrap is tried only when no reserve_0 file exists and the caller allows
        // it.
        val reserveExists = withContext(Dispatchers.IO) { File(runtimeDir, "xray_reserve_0.json").exists() }
        if (!reserveExists && allowReserveBootstrap) {
            val bootstrapped = ReservePoolMirror.bootstrapActiveFromReserve(context)
            if (bootstrapped) {
                VpnStatus.setEmergencyMode(true)
                Log.i(TAG, "Applied reserve runtime config from mirror bootstrap")
                return true
            }
        }
        val selected = ConfigSelector.selectFromReservePool(context)
        if (selected) {
            VpnStatus.setEmergencyMode(true)
            Log.i(TAG, "Applied reserve runtime config")
            // A selection that is not reported ready returns false here without falling back to
            // primary.
            return ConfigLoader.isRuntimeConfigReady(context)
        }

        // Fall back to the primary config only when bootstrapping is allowed.
        if (!allowReserveBootstrap) return false
        // Primary falls back only to the numbered pool, never to reserve again, so the two methods
        // cannot call each other in a loop.
        return applyPrimaryRuntimeConfig(context)
    }

    private fun readNumberedConfigs(context: Context): List<String> {
        val runtimeDir = context.getDir("xray", Context.MODE_PRIVATE)
        val configs = mutableListOf<String>()
        var idx = 0
        while (true) {
            val f = File(runtimeDir, "xray_config_$idx.json")
            // Reading stops at the first missing index. With files 0, 1 and 3, only 0 and 1 are
            // read. Empty files are skipped, but the index still advances.
            if (!f.exists()) break
            val text = f.readText()
            if (text.isNotEmpty()) configs += text
            idx++
        }
        return configs
    }

    private fun normalizeRuntimeConfigs(context: Context) {
        // Patch failures are logged and swallowed, so they never abort a save, apply or recovery.
        runCatching {
            ShareProxyConfigPatcher.patchAllRuntimeConfigs(
                context,
                ShareProxyPrefs.isEnabled(context),
                ShareProxyPrefs.getPort(context)
            )
        }.onFailure { t ->
            Log.w(TAG, "Failed to normalize runtime configs", t)
        }
    }
}
