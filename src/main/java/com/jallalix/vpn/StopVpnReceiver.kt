/*
 * Stops the VPN on a broadcast. It marks the status disconnected, then asks SetiVpnService to stop
 * itself with the STOP action, and falls back to stopService if starting the service throws.
 */
package com.jallalix.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class StopVpnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            Log.i("SETI-TUN", "StopVpnReceiver: stopping service")
            // The state is set before the stop request, so observers see disconnected even if both
            // stop attempts fail.
            VpnStatus.updateState(ConnectionState.DISCONNECTED)
            try {
                val stopIntent = Intent(context, SetiVpnService::class.java).apply {
                    action = "com.jallalix.vpn.action.STOP"
                }
                context.startService(stopIntent)
            } catch (e: Exception) {
                Log.w("SETI-TUN", "StopVpnReceiver: ACTION_STOP startService failed, using stopService()", e)
                context.stopService(Intent(context, SetiVpnService::class.java))
            }
        } catch (t: Throwable) {
            Log.w("SETI-TUN", "StopVpnReceiver failed", t)
        }
    }
}
