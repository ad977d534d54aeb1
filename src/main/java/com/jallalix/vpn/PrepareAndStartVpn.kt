/*
 * Starts the VPN service once system consent is in place, and retries a failed start before giving
 * up. If every attempt fails, the state ends as ERROR with the reason "service". The worst case is
 * three failed starts with a 500 ms pause after each, about 1.5 s of waiting. Because delay is
 * cancellable, cancelling the caller's coroutine stops the retries.
 */
package com.jallalix.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.delay

private const val START_ATTEMPTS = 3
private const val START_RETRY_DELAY_MS = 500L

/**
 * Asks for VPN consent when it is missing; the launcher's result then continues the start.
 * With consent, the service start is tried a few times before the connect monitor begins.
 */
suspend fun prepareAndStartVpnWithRetry(
    activity: Activity,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appContext: Context,
    startConnectMonitor: () -> Unit
) {
    // prepare returns null when consent is already granted. Otherwise the launcher shows the
    // system dialog, and its result callback calls this function again.
    val prepareIntent = VpnService.prepare(activity)
    if (prepareIntent != null) {
        vpnPrepareLauncher.launch(prepareIntent)
        return
    }
    repeat(START_ATTEMPTS) { attempt ->
        if (VpnControl.start(appContext)) {
            startConnectMonitor()
            return
        }
        Log.w("SETI-START", "VPN start attempt ${attempt + 1} failed")
        delay(START_RETRY_DELAY_MS)
    }
    ConnectionError.setReason("service")
    VpnStatus.updateState(ConnectionState.ERROR)
}
