/*
 * Soft-restarts the VPN through VpnControl, then calls startConnectMonitor after softRestart
 * returns.
 */
package com.jallalix.vpn

import android.content.Context

suspend fun energySavingToggle(
    appContext: Context,
    startConnectMonitor: () -> Unit
) {
    VpnControl.softRestart(appContext, false, 400L)
    startConnectMonitor()
}
