/*
 * Keeps a set of package names in the private vpn_prefs SharedPreferences under one key. The first
 * read finds the key absent, filters a fixed list down to the packages now installed, saves that
 * subset and returns it. Later reads return the stored set, and setBypassPackages overwrites it.
 * installedApplications picks the PackageManager call that matches the running SDK level.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Хранилище набора пакетов, трафик которых идёт в обход VPN.
 */
object AppBypassPrefs {
    private const val PREFS = "vpn_prefs"
    private const val KEY_BYPASS_PACKAGES = "vpn_bypass_packages"

    private val DEFAULT_BYPASS_PACKAGES = setOf(
        "ru.mail.cloud",
        "ru.ok.android",
        "com.allgoritm.youla",
        "ru.yandex.androidkeyboard",
        "ru.yandex.music",
        "ru.yandex.disk",
        "ru.yandex.yandexmaps",
        "com.vkontakte.android",
        "com.vk.im",
        "ru.ozon.app.android",
        "ru.ozon.fintech.finance",
        "ru.oneme.app",
        "com.avito.android",
        "com.yandex.aliceapp",
        "ru.yandex.direct",
        "ru.vk.store",
        "ru.rutube.app"
    )

    fun getBypassPackages(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Testing for the key rather than for an empty set matters. An empty set saved by
        // setBypassPackages is kept and never replaced by the defaults.
        if (!prefs.contains(KEY_BYPASS_PACKAGES)) {
            val defaults = defaultInstalledPackages(context)
            prefs.edit().putStringSet(KEY_BYPASS_PACKAGES, defaults).apply()
            return defaults
        }
        return prefs.getStringSet(KEY_BYPASS_PACKAGES, emptySet())?.toSet() ?: emptySet()
    }

    fun setBypassPackages(context: Context, packages: Set<String>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_BYPASS_PACKAGES, packages.toSet()).apply()
    }

    private fun defaultInstalledPackages(context: Context): Set<String> {
        val installed = installedApplications(context).map { it.packageName }.toHashSet()

        // Example: if only ru.yandex.music and com.vk.im from the list are installed, the saved
        // set holds just those two. If none are installed, an empty set is saved and kept.
        return DEFAULT_BYPASS_PACKAGES.filterTo(mutableSetOf()) { installed.contains(it) }
    }

    /** Every installed application, asked in the form the running Android version takes. */
    internal fun installedApplications(context: Context): List<ApplicationInfo> {
        val pm = context.packageManager
        // TIRAMISU is API 33, where the flags-object overload exists. Flags of 0 request no extra
        // data.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.getInstalledApplications(0)
        }
    }
}
