/*
 * Stores the share-proxy on/off flag and port in the vpn_prefs SharedPreferences and packs both
 * into ConfigGenerator.GeneratorOptions for config generation.
 */
package com.jallalix.vpn

import android.content.Context

object ShareProxyPrefs {
    private const val PREFS = "vpn_prefs"
    private const val KEY_SHARE_ENABLED = "share_socks_enabled"
    private const val KEY_SHARE_PORT = "share_socks_port"
    private const val DEFAULT_SHARE_PORT = 10809

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHARE_ENABLED, false)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following isEnabled call already sees the new value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHARE_ENABLED, enabled)
            .apply()
    }

    fun getPort(context: Context): Int {
        val port = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_SHARE_PORT, DEFAULT_SHARE_PORT)
        // A stored value outside 1..65535, such as 0 or 70000, falls back to 10809 rather than
        // being returned.
        return if (port in 1..65535) port else DEFAULT_SHARE_PORT
    }

    fun toGeneratorOptions(context: Context): ConfigGenerator.GeneratorOptions {
        return ConfigGenerator.GeneratorOptions(
            isEnabled(context),
            getPort(context)
        )
    }
}
