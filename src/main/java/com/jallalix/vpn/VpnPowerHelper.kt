/*
 * Checks and requests exemption from Android battery optimization, detects device brands matched
 * as aggressive about background work, and stores an energy-saving mode flag in the same
 * "vpn_prefs" preferences file that VpnControl reads. The settings-opening methods build an intent
 * with FLAG_ACTIVITY_NEW_TASK and pass it to launchIntent, which turns the two expected launch
 * failures into false. protectionInstructions picks longer guidance text when the brand check
 * matches.
 */
package com.jallalix.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object VpnPowerHelper {
    private const val PREFS = "vpn_prefs"
    const val KEY_ENERGY_SAVING_MODE = "energy_saving_vpn_mode"

    private val aggressiveOemNames = listOf("realme", "oppo", "oneplus")

    /**
     * Matching is by substring on lowercased values, so brand "Realme" becomes "realme" and
     * matches, and manufacturer "OnePlus" becomes "oneplus" and matches; a null brand or
     * manufacturer counts as an empty string.
     */
    fun isAggressiveBatteryOem(): Boolean {
        val brand = (Build.BRAND ?: "").lowercase()
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        return aggressiveOemNames.any { brand.contains(it) || manufacturer.contains(it) }
    }

    /**
     * When the power service cannot be obtained this reports false, so callers treat the app as
     * still optimized.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Also true when PowerManager is unavailable, since the check above then returns false.
     */
    fun needsBatteryProtectionAction(context: Context): Boolean {
        return !isIgnoringBatteryOptimizations(context)
    }

    fun shouldRecommendRealmeProtection(context: Context): Boolean {
        return isAggressiveBatteryOem() && !isIgnoringBatteryOptimizations(context)
    }

    fun isEnergySavingModeEnabled(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENERGY_SAVING_MODE, false)
    }

    fun setEnergySavingModeEnabled(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENERGY_SAVING_MODE, enabled)
            .apply()
    }

    fun requestIgnoreBatteryOptimizations(activity: Activity): Boolean {
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}")
        ).apply {
            // NEW_TASK lets the same intent shape be started from a non-Activity context, as the
            // other openers do.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return launchIntent(activity, intent)
    }

    fun openBatteryOptimizationSettings(context: Context): Boolean {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return launchIntent(context, intent)
    }

    fun openAppDetailsSettings(context: Context): Boolean {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return launchIntent(context, intent)
    }

    fun protectionInstructions(): String {
        return if (isAggressiveBatteryOem()) {
            "1. Разрешите SETI VPN работать без оптимизации батареи.\n" +
                "2. На realme/OPPO включите Автозапуск и Фоновую активность для приложения.\n" +
                "3. Если есть App Quick Freeze или Sleep Standby Optimization, отключите их для SETI VPN."
        } else {
            "Разрешите SETI VPN работать без оптимизации батареи. " +
                "Иначе Android может замораживать VPN в фоне."
        }
    }

    /**
     * Only ActivityNotFoundException and SecurityException become false; any other exception
     * reaches the caller.
     */
    private fun launchIntent(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
