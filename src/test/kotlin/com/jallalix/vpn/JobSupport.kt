/*
 * Shared setup for the Robolectric screen tests: two links and a user code, accessors for the
 * application and its vpn_prefs store, a BackendStub on loopback, the state an accepted activation
 * leaves, and a Compose wait on visible text. Tests call startBackend before activate so every
 * request the launched screen makes reaches the stub, and they call stopBackend afterwards so
 * endpoint properties set during the test don't carry into the next one.
 */
package com.jallalix.vpn

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import stubs.BackendStub

const val VLESS_1 = "vless://3b6a1f0e-2c4d-4e8f-9a1b-2c3d4e5f6a7b@node1.example.org:443?type=tcp&security=tls&sni=node1.example.org#node-1"
const val VLESS_2 = "vless://8c7d6e5f-4a3b-4c2d-8e1f-0a9b8c7d6e5f@node2.example.org:443?type=tcp&security=tls&sni=node2.example.org#node-2"
const val USER_CODE = "123456789012345678901234"

val app: Application get() = ApplicationProvider.getApplicationContext()
val vpnPrefs get() = app.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

/** The backend stand-in on loopback with the app's settings pointing at it. */
fun startBackend(): BackendStub = BackendStub().start().also { it.pointAppHere() }

/**
 * Clears all three endpoint properties, including any a test set itself, so the next test starts
 * from the defaults.
 */
fun stopBackend(backend: BackendStub) {
    backend.stop()
    listOf("seti.api.base", "seti.ai.base", "seti.disk.api").forEach { System.clearProperty(it) }
}

/**
 * Prefs and config files as an earlier activation left them: the licence stand-in refuses every
 * activation, so the test writes what an accepted one would have stored.
 */
fun activate(remainingSeconds: Long = 86_400) {
    // Runs before the writes below, so anything it clears is cleared first and cannot undo them.
    AppUpgradeCleanup.runIfNeeded(app)
    SubscriptionPrefs.updateFromJson(
        app, JSONObject().put("subscription", JSONObject().put("status", "active").put("remaining_seconds", remainingSeconds))
    )
    ConfigStore.saveFromApiJson(
        app, JSONObject().put("primary_mode_enabled", true).put("primary_config", VLESS_1).put("configs", JSONArray(listOf(VLESS_1, VLESS_2))), true
    )
    // commit writes synchronously, so the activity launched right after reads these values.
    vpnPrefs.edit().putBoolean("beta_activated", true).putBoolean("first_boot_done", false)
        .putString("user_code", USER_CODE).putString("referral_alias", "HJKMNPQR").commit()
    // Os.chmod does nothing under Robolectric: the core's file is made executable ahead, as the
    // device's chmod in XrayRunner would, and the copy over it keeps the mode.
    File(app.getDir("xray", Context.MODE_PRIVATE), "xray").apply { createNewFile(); setExecutable(true, true) }
}

/**
 * substring = true counts any node whose text contains the argument; waitUntil throws once
 * timeoutMs passes without a match.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
