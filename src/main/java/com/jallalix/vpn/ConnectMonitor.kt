/*
 * Gives the VPN up to 90 seconds to become established, then either clears the stored error or
 * records a timeout error and stops the VPN.
 */
package com.jallalix.vpn

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

suspend fun connectMonitor(
    appContext: Context
) {
    val ok = withTimeoutOrNull(90_000) {
        awaitConnected()
    } ?: false
    if (!ok) {
        ConnectionError.setReason("timeout")
        VpnStatus.updateState(ConnectionState.ERROR)
        VpnControl.stop(appContext)
    } else {
        ConnectionError.clear()
    }
}
