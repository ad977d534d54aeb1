/*
 * Gates the app on a stored activation flag, sending unactivated users to BetaAuthActivity, then
 * requests notification permission, holds the splash screen and hands the UI to Compose. Separate
 * lifecycleScope coroutines refresh the device registration and check for app updates. The refresh
 * logs the user out if the server reports the device unregistered, and the update check can offer
 * a dialog. The "vpn_prefs" preferences hold the shared state read in both onCreate and onResume.
 * On resume, an activated app restores the VPN and may refresh the subscription.
 */
package com.jallalix.vpn

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {

    /**
     * Read by the splash keep-on-screen condition; the coroutine clears it after 3000 ms, so the
     * splash stays up for about three seconds.
     */
    private var keepSplashScreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the activation check, so it happens even when the activity redirects.
        AppUpgradeCleanup.runIfNeeded(this)
        val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("beta_activated", false)) {
            startActivity(Intent(this, BetaAuthActivity::class.java))
            // finish() does not end onCreate, so the return is what stops permission, splash and
            // content setup for unactivated users.
            finish()
            return
        }

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registration must happen before the activity reaches STARTED, which doing it in
            // onCreate satisfies.
            val launcher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    Log.d("MainActivity", "Notification permission granted")
                } else {
                    Log.w("MainActivity", "Notification permission denied")
                }
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { keepSplashScreen }

        lifecycleScope.launch {
            delay(3000)
            keepSplashScreen = false
        }

        // Defaults to true when the key was never written, so a fresh install runs the refresh.
        val shouldAutoStart = prefs.getBoolean(KEY_FIRST_BOOT_DONE, true)
        if (shouldAutoStart && !SetiVpnService.isRunning) {
                lifecycleScope.launch {
                    // Only the exact message "Device not registered" logs the user out; any other
                    // failure is only logged.
                    checkRegistration(this@MainActivity, false).fold(
                        onSuccess = {
                            Log.d("MainActivity", "Config auto-updated successfully")
                        },
                        onFailure = { e ->
                            val error = e.message ?: ""
                            Log.e("MainActivity", "Config update failed: $error")
                            if (error == "Device not registered") {
                                Log.w("MainActivity", "Device removed from server, logging out")
                                // Deleting the config and clearing beta_activated means the next
                                // onCreate or onResume treats the device as unactivated.
                                val xrayDir = getDir("xray", MODE_PRIVATE)
                                File(xrayDir, "xray_config.json").delete()
                                prefs.edit().putBoolean("beta_activated", false).apply()

                                withContext(Dispatchers.Main) {
                                    startActivity(Intent(this@MainActivity, BetaAuthActivity::class.java))
                                    finish()
                                }
                            }
                        }
                    )
                }
        }

        lifecycleScope.launch {
            try {
                Log.d("UpdateCheck", "Checking for app updates...")
                // A new client is built for each check; any exception, network errors included, is
                // caught below and only logged, and a null result means no update.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build()
                val updateInfo = UpdateManager.checkForUpdates(client)
                if (updateInfo != null) {
                    Log.d("UpdateCheck", "Update found: v${updateInfo.versionCode}")
                    runOnUiThread {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Доступно обновление")
                            .setMessage("Новая версия ${updateInfo.versionCode}:\n${updateInfo.changelog}")
                            .setPositiveButton("Скачать") { _, _ ->
                                UpdateManager.openUpdateLink(this@MainActivity, updateInfo.url)
                            }
                            .setNegativeButton("Позже", null)
                            .show()
                    }
                } else {
                    Log.d("UpdateCheck", "No update available (current version is latest)")
                }
            } catch (e: Exception) {
                Log.e("UpdateCheck", "Update check failed", e)
            }
        }

        setContent {
            SETIVPNTheme {
                SetiVpnApp()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // Unactivated devices skip both the VPN restore and the refresh.
        if (!prefs.getBoolean("beta_activated", false)) {
            return
        }
        if (!SetiVpnService.isRunning) {
            // Restores the VPN only when it is not already running, passing a reason tag.
            VpnControl.restoreIfRequested(this, "activity-resume")
        }
        if (!shouldRefreshSubscription(this, prefs)) {
            return
        }

        lifecycleScope.launch {
            // The result is ignored here, so the logout on an unregistered device happens only
            // through onCreate.
            checkRegistration(this@MainActivity, false)
        }
    }

    companion object {
        const val KEY_FIRST_BOOT_DONE = "first_boot_done"
    }
}
