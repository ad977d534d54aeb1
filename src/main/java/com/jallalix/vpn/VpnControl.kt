/*
 * Starts, stops and restores the VPN foreground service by sending it START or STOP intent
 * actions, always through the application context. Restoring passes an ordered chain of gates
 * before calling start: the activation and run-requested flags in the "vpn_prefs" preferences, an
 * active offline lease, the service not already running, VPN permission already granted and a
 * usable runtime config. Stopping can first hand the current runtime JSON to ConfigBlocklist when
 * it differs from the saved primary config. softRestart chains stop, a pause and start.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay

object VpnControl {
    private const val TAG = "VpnControl"
    private const val PREFS = "vpn_prefs"
    private const val KEY_RUN_REQUESTED = "vpn_run_requested"
    private const val KEY_BETA_ACTIVATED = "beta_activated"

    /**
     * Returns true only when the start request was handed to the system without throwing, not when
     * the service is actually running; any Throwable is logged and turns into false.
     */
    fun start(context: Context): Boolean {
        val appContext = context.applicationContext
        val intent = Intent(appContext, SetiVpnService::class.java).apply {
            action = "com.jallalix.vpn.action.START"
        }
        return try {
            ContextCompat.startForegroundService(appContext, intent)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start VPN service", t)
            false
        }
    }

    fun isRunRequested(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_RUN_REQUESTED, false)
    }

    /**
     * Each gate returns false early with a log line naming the caller's reason, so the order
     * matters: cheap preference checks come before the permission and config work. An inactive
     * lease whose status is "expired" is also written back through SubscriptionPrefs.setExpired
     * before skipping.
     */
    fun restoreIfRequested(context: Context, reason: String): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_BETA_ACTIVATED, false)) {
            Log.i(TAG, "Skip restore ($reason): app not activated")
            return false
        }
        if (!prefs.getBoolean(KEY_RUN_REQUESTED, false)) {
            Log.i(TAG, "Skip restore ($reason): vpn_run_requested=false")
            return false
        }

        val offlineState = SubscriptionPrefs.getOfflineAccessState(appContext)
        if (!offlineState.isActive) {
            if (offlineState.status == "expired") {
                SubscriptionPrefs.setExpired(appContext)
            }
            Log.i(TAG, "Skip restore ($reason): offline lease inactive status=${offlineState.status} trusted=${offlineState.hasTrustedLease}")
            return false
        }
        if (SetiVpnService.isRunning) {
            Log.i(TAG, "Skip restore ($reason): service already running")
            return false
        }

        // VpnService.prepare returns an Intent when the user still has to confirm VPN permission,
        // which cannot be shown from a background restore, so only a null result lets the restore
        // go on.
        val prepareIntent = try {
            VpnService.prepare(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "Skip restore ($reason): VpnService.prepare failed", t)
            return false
        }
        if (prepareIntent != null) {
            Log.i(TAG, "Skip restore ($reason): VPN permission confirmation required")
            return false
        }
        if (!ConfigStore.ensureRuntimeConfigForRecovery(appContext)) {
            Log.w(TAG, "Skip restore ($reason): runtime config unavailable")
            return false
        }

        // The result of start is passed through unchanged; the success log is written only when
        // the request went out.
        return start(appContext).also { restored ->
            if (restored) {
                Log.i(TAG, "Requested VPN restore: $reason")
            }
        }
    }

    /**
     * With the default banCurrentConfig=true, a running non-primary config is banned before the
     * service is told to stop. Example: if xray_config.json and xray_primary.json hold the same
     * JSON, nothing is banned; if they differ, the current JSON goes to ConfigBlocklist.ban.
     */
    fun stop(context: Context, banCurrentConfig: Boolean = true) {
        val appContext = context.applicationContext

        if (banCurrentConfig) {
            try {
                val runtimeDir = appContext.getDir("xray", Context.MODE_PRIVATE)
                val runtimeFile = File(runtimeDir, "xray_config.json")
                val primaryFile = File(runtimeDir, "xray_primary.json")

                if (runtimeFile.exists()) {
                    val currentJson = runtimeFile.readText()
                    // A missing primary file compares as an empty string, so any non-empty runtime
                    // config then counts as non-primary and is banned.
                    val primaryJson = if (primaryFile.exists()) primaryFile.readText() else ""
                    if (currentJson.isNotEmpty() && currentJson != primaryJson) {
                        ConfigBlocklist.ban(appContext, currentJson)
                        Log.i(TAG, "Reserve config banned for 30m to force rotation")
                    } else {
                        Log.i(TAG, "Primary config — not banning")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to ban config on stop", e)
            }
        }

        try {
            val intent = Intent(appContext, SetiVpnService::class.java).apply {
                action = "com.jallalix.vpn.action.STOP"
            }
            // The STOP action lets the service shut itself down; stopService is used only if
            // delivering that intent throws.
            appContext.startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_STOP via startService failed, falling back to stopService()", e)
            try {
                appContext.stopService(Intent(appContext, SetiVpnService::class.java))
            } catch (e2: Exception) {
                Log.w(TAG, "stopService failed", e2)
            }
        }
    }

    /**
     * Unlike stop, this bans the runtime config even when it matches the primary one; a missing or
     * empty file does nothing.
     */
    fun banCurrentRuntimeConfig(context: Context) {
        try {
            val appContext = context.applicationContext
            val runtimeDir = appContext.getDir("xray", Context.MODE_PRIVATE)
            val runtimeFile = File(runtimeDir, "xray_config.json")
            if (!runtimeFile.exists()) return
            val currentJson = runtimeFile.readText()
            if (currentJson.isEmpty()) return
            ConfigBlocklist.ban(appContext, currentJson)
            Log.i(TAG, "Current runtime config banned for 30m")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to ban current runtime config", e)
        }
    }

    /**
     * The default here does not ban the config, unlike stop's default. The delay gives the STOP
     * intent time to be handled before START is sent; start's result is not returned.
     */
    suspend fun softRestart(context: Context, banCurrentConfig: Boolean = false, delayMs: Long = 350L) {
        stop(context, banCurrentConfig)
        delay(delayMs)
        start(context)
    }
}
