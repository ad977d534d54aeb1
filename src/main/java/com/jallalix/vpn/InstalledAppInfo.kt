package com.jallalix.vpn

/**
 * Pairs an installed app's package name with its display label.
 */
data class InstalledAppInfo(
    val packageName: String,
    val label: String
)
