/*
 * Keeps the stored share choice, every runtime config file and a running service in step. The
 * choice is written before patching and restored if any file fails. A soft restart is issued only
 * when the service is running. Toasts are optional, so the same path works with or without user
 * feedback.
 */
package com.jallalix.vpn

import android.content.Context
import android.util.Log
import android.widget.Toast

/**
 * Turns LAN sharing on or off: the choice is stored, every runtime config is patched, and a
 * running VPN is soft-restarted so the core picks the change up.
 */
object ShareProxyController {
    private const val TAG = "ShareProxyController"

    /** False, with the stored choice put back, when a config could not be patched. */
    suspend fun setEnabled(context: Context, enabled: Boolean, showToast: Boolean): Boolean {
        // Kept so that a failed patch can restore the exact earlier value.
        val previous = ShareProxyPrefs.isEnabled(context)
        ShareProxyPrefs.setEnabled(context, enabled)
        val result = ShareProxyConfigPatcher.patchAllRuntimeConfigs(context, enabled, ShareProxyPrefs.getPort(context))
        // A single failed file is enough to roll back the stored choice. In the tests, a
        // runtime-named file that is not JSON counts as failed.
        if (result.failedFiles > 0) {
            Log.w(TAG, "Share proxy patch failed for ${result.failedFiles} of ${result.scannedFiles} configs")
            ShareProxyPrefs.setEnabled(context, previous)
            if (showToast) Toast.makeText(context, "Не удалось изменить раздачу", Toast.LENGTH_SHORT).show()
            return false
        }
        if (SetiVpnService.isRunning) {
            VpnControl.softRestart(context)
        }
        if (showToast) {
            Toast.makeText(context, if (enabled) "Раздача включена" else "Раздача выключена", Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
