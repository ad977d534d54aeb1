/*
 * Runs a manual reconnect. It sets RECONNECTING and bans the current runtime config, then rotates
 * to another config, using the reserve pool when emergency mode is on. If a service is running it
 * stops it, and then it prepares and restarts the VPN.
 */
package com.jallalix.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

suspend fun reconnectFlow(
    appContext: Context,
    activity: Activity,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    startConnectMonitor: () -> Unit,
    emergencySwitchInProgress: MutableState<Boolean>
) {
    try {
        val useReservePool = VpnStatus.isEmergencyModeEnabled()
        Log.i("SETI-RECONNECT", "Manual reconnect requested (reserve=$useReservePool)")
        VpnStatus.updateState(ConnectionState.RECONNECTING)
        VpnControl.banCurrentRuntimeConfig(appContext)

        val ready = ConfigStore.rotateRuntimeConfig(appContext, useReservePool)
        if (ready) {
            Log.i("SETI-RECONNECT", "Reconnect rotation prepared")
            // A service is stopped only if one is running, and the 300 ms pause lets the stop go
            // through before the restart below.
            if (SetiVpnService.isRunning) {
                VpnControl.stop(appContext, false)
                delay(300)
            }
        } else {
            Log.w("SETI-RECONNECT", "Reconnect rotation failed")
            ConnectionError.setReason("config")
            VpnStatus.updateState(ConnectionState.ERROR)
            // A failed rotation ends the flow with a config error, without stopping the service or
            // attempting a restart.
            return
        }

        prepareAndStartVpnWithRetry(activity, vpnPrepareLauncher, appContext, startConnectMonitor)
        Log.i("SETI-RECONNECT", "Restarting VPN after manual reconnect")
    } catch (e: Exception) {
        // Cancellation is only logged: the state is not set to ERROR and the VPN is not stopped.
        if (e is CancellationException) {
            Log.i("SETI-RECONNECT", "Manual reconnect flow cancelled")
        } else {
            Log.e("SETI-RECONNECT", "Manual reconnect flow crashed", e)
            ConnectionError.setReason("service")
            VpnStatus.updateState(ConnectionState.ERROR)
            VpnControl.stop(appContext, false)
        }
    } finally {
        // This runs on success, early return, cancellation and crash alike, so
        // emergencySwitchInProgress is reset on every exit.
        emergencySwitchInProgress.value = false
    }
}
