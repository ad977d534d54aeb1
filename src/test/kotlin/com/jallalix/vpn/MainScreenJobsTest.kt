/*
 * Drives MainActivity through Compose and Robolectric against a BackendStub, checking what each
 * screen action leaves behind: started activities and services, files the service writes, prefs,
 * the clipboard and the backend's records. Each test calls activate to write an activated user's
 * prefs and config files before launching, and most wait for the connect label so the screen is
 * composed before they click. VpnStatus is global state shared by all tests, so setUp resets it to
 * DISCONNECTED, and tests set CONNECTED themselves to reach controls shown only while connected.
 * The shadow application only records service starts, so a test that needs the service running
 * builds it itself from the recorded intent.
 */
package com.jallalix.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.BackendStub
import stubs.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    /**
     * An empty rule: each test launches its own activity after writing prefs, and the rule finds
     * whatever is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        backend = startBackend()
        // Reset because a test that leaves the shared status CONNECTED would otherwise change what
        // the next test's screen shows.
        VpnStatus.updateState(ConnectionState.DISCONNECTED)
    }

    @After
    fun tearDown() = stopBackend(backend)

    /**
     * Returns only once the connect label is on screen, so the lookups that follow don't race the
     * first composition.
     */
    private fun launchMain() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("Подключить") }

    @Test
    fun appStartGatesOffersTheUpdateAndShowsTheMainScreen() {
        // Application start-up must already have installed a default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null)
        activate()
        launchMain()
        // The update offer appears asynchronously after launch, as an AlertDialog recorded by
        // ShadowDialog.
        compose.waitUntil(15_000) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Доступно обновление", shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the posted work of the click so the VIEW activity has been started before the queue
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Other activities started on the way are drained and skipped; first throws if no VIEW
        // intent is found.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://example.org/seti-vpn-0.7.2.apk", opened.dataString)
    }

    @Test
    fun connectStartsTheServiceCoreAndTunnel() {
        activate()
        AppBypassPrefs.setBypassPackages(app, setOf("com.example.bypassed"))
        // A null prepare result means VPN consent is already granted, so connect starts the
        // service; connectWithoutConsentAsksForIt covers the other branch.
        ShadowVpnService.setPrepareResult(null)
        launchMain()
        compose.onNodeWithText("Подключить").performClick()
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(SetiVpnService.ACTION_START, start.action)

        // Creates the service and delivers the recorded start intent, as the system would.
        val service = Robolectric.buildService(SetiVpnService::class.java, start).create().startCommand(0, 1)
        // A calls file next to tun2socks.yml records each start and stop; it appears
        // asynchronously, hence the wait.
        val calls = File(app.filesDir, "tun2socks.yml.calls")
        compose.waitUntil(10_000) { calls.exists() }
        compose.waitForText("Подключение...")
        assertTrue(calls.readText().startsWith("start "))
        assertTrue(File(app.filesDir, "tun2socks.yml").readText().contains("port: 10808"))
        // ShadowVpnBuilder keeps the last established interface, so the bypass package set above
        // can be checked among its disallowed applications.
        val device = ShadowVpnBuilder.lastEstablished!!
        assertEquals(listOf("172.16.0.2/24"), device.addresses)
        assertTrue("com.example.bypassed" in device.disallowedApplications)
        // Destroying the service must both stop the tunnel and return the shared status to
        // DISCONNECTED.
        service.destroy()
        assertTrue(calls.readText().contains("stop"))
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.connectionState.value)
    }

    @Test
    fun connectWithoutConsentAsksForIt() {
        activate()
        launchMain()
        compose.onNodeWithText("Подключить").performClick()
        // Without a granted prepare result the consent activity starts and no service does.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test
    fun disconnectFromScreenAndNotification() {
        activate()
        launchMain()
        // Set directly so the disconnect control shows without a real connection.
        VpnStatus.updateState(ConnectionState.CONNECTED)
        compose.onNodeWithText("Отключить").performClick()
        assertEquals(SetiVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        // Called directly with an empty intent; it must reset the status itself and also send a
        // second stop to the service.
        StopVpnReceiver().onReceive(app, Intent())
        assertEquals(ConnectionState.DISCONNECTED, VpnStatus.connectionState.value)
        assertEquals(SetiVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        compose.waitForText("Отключено")
    }

    @Test
    fun reconnectBansRotatesAndRestarts() {
        activate()
        ShadowVpnService.setPrepareResult(null)
        val runtime = File(app.getDir("xray", Context.MODE_PRIVATE), "xray_config.json")
        // Writes the runtime config before launch, so before holds the config that the server
        // change must ban.
        kotlinx.coroutines.runBlocking { ConfigStore.applyDesiredRuntimeConfig(app, true) }
        val before = runtime.readText()
        launchMain()
        VpnStatus.updateState(ConnectionState.CONNECTED)
        compose.onNodeWithText("Сменить сервер").performClick()
        compose.waitUntil(15_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(SetiVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        // The server change must ban the config that was running, write a different one and start
        // the service again.
        assertTrue(ConfigBlocklist.isBanned(app, before))
        assertFalse(runtime.readText() == before)
        // The button is enabled again once the rotation has finished.
        compose.onNodeWithText("Сменить сервер").assertIsEnabled()
    }

    @Test
    fun energySavingToggleIsStored() {
        activate()
        launchMain()
        // The energy-saving switch is the only toggleable node; scrolling first brings it into
        // view so the click lands.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(VpnPowerHelper.isEnergySavingModeEnabled(app))
    }

    @Test
    fun batteryProtectionDialogRequestsTheExemption() {
        activate()
        launchMain()
        compose.onNodeWithText("Защита от батареи").performScrollTo().performClick()
        // The dialog body must show exactly the helper's instruction text.
        compose.onNodeWithText(VpnPowerHelper.protectionInstructions()).assertExists()
        compose.onNodeWithText("Разрешить").performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The exemption request names this package through a package: URI.
        assertEquals("package:${app.packageName}", request.dataString)
    }

    @Test
    fun subscriptionTimeLeftFollowsThePrefs() {
        activate(remainingSeconds = 93_784)
        launchMain()
        // 93,784 s is one day (86,400 s) plus 7,384 s, which is 2 h 3 min 4 s; with days shown,
        // the label gives hours and minutes only, so 1 д 02:03.
        compose.waitForText("Подписка: active, осталось 1 д 02:03")
        SubscriptionPrefs.setExpired(app)
        // The label follows the prefs without a relaunch; once expired, the time shows as hh:mm:ss
        // zeros.
        compose.waitForText("Подписка: expired, осталось 00:00:00")
    }

    @Test
    fun referralInvitePromptPastesAndApplies() {
        activate()
        // Both flags together make the invite prompt show at launch.
        vpnPrefs.edit().putBoolean("referral_invite_pending", true).putBoolean("referral_claim_eligible", true).commit()
        backend.addInviter("HJKMNPQ2", "another-user")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The code sits among other words; the prompt must pick it out on its own.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "my code: HJKMNPQ2"))
        // Launched directly, not with launchMain, because the prompt is shown before the main
        // screen.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Код из буфера уже подставлен.")
        compose.onNodeWithText("Применить").performClick()
        // Waits on the backend's record because the claim goes over the network.
        compose.waitUntil(10_000) { backend.claimedReferral(USER_CODE) == "HJKMNPQ2" }
        compose.waitForText("Подключить")
        // After a successful claim the prompt is gone and the main screen is back.
        compose.onNodeWithText("У вас есть код приглашения?").assertDoesNotExist()
    }

    @Test
    fun referralInvitePromptStaysUsableWhenRecreatedDuringTheClaim() {
        activate()
        vpnPrefs.edit().putBoolean("referral_invite_pending", true).putBoolean("referral_claim_eligible", true).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("У вас есть код приглашения?")
        // The prompt's only text field.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("HJKMNPQ2")
        // A backend that takes the claim and never answers keeps it in flight.
        java.net.ServerSocket(0).use { silent ->
            System.setProperty("seti.api.base", "http://127.0.0.1:${silent.localPort}")
            compose.onNodeWithText("Применить").performClick()
            compose.waitForText("Проверяем...")
            // Recreating mid-claim must not leave the prompt stuck in its checking state with
            // disabled buttons.
            scenario.recreate()
            compose.waitForText("У вас есть код приглашения?")
            compose.onNodeWithText("Применить").assertIsEnabled()
            compose.onNodeWithText("Позже").assertIsEnabled()
        }
    }

    @Test
    fun referralInviteLaterRecordsTheSkip() {
        activate()
        vpnPrefs.edit().putBoolean("referral_invite_pending", true).putBoolean("referral_claim_eligible", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("У вас есть код приглашения?")
        compose.onNodeWithText("Позже").performClick()
        compose.onNodeWithText("У вас есть код приглашения?").assertDoesNotExist()
        // The skip is recorded in prefs, so the prompt won't come back at the next launch.
        assertFalse(ReferralInvitePrefs.shouldShowInvite(app))
    }

    @Test
    fun referralCodeOverlayCopiesOwnCodeAndBindsAnother() {
        activate()
        // Eligible but not pending, so the main screen shows directly and the invite entry is
        // reached by hand.
        vpnPrefs.edit().putBoolean("referral_claim_eligible", true).commit()
        backend.addInviter("ABCDEFGH", "another-user")
        launchMain()
        compose.onNodeWithText("Код приглашения").performScrollTo().performClick()
        compose.onNodeWithText("Скопировать код").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the referral alias written by activate on the clipboard.
        assertEquals("HJKMNPQR", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Код приглашения скопирован.").assertExists()
        // Typed in lower case with a dash; the backend must receive ABCDEFGH, so the input is
        // normalised before sending.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("abcd-efgh")
        compose.onNodeWithText("Привязать код приглашения").performScrollTo().performClick()
        compose.waitUntil(10_000) { backend.claimedReferral(USER_CODE) == "ABCDEFGH" }
        // The bind button disappears after the claim succeeds.
        compose.waitUntil(5_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Привязать код приглашения")).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun resumeRestoresTheVpnAndLogsOutARemovedDevice() {
        activate()
        // With a run requested and consent granted, the launch alone starts the service.
        vpnPrefs.edit().putBoolean("vpn_run_requested", true).remove("first_boot_done").commit()
        ShadowVpnService.setPrepareResult(null)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The start is recorded during launch itself, so no wait is needed before reading it.
        assertEquals(SetiVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        // The device is treated as removed: activation is cleared, the auth activity is started
        // and the runtime config is deleted.
        compose.waitUntil(15_000) { !vpnPrefs.getBoolean("beta_activated", true) }
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity()?.component?.className == BetaAuthActivity::class.java.name }
        assertFalse(File(app.getDir("xray", Context.MODE_PRIVATE), "xray_config.json").exists())
        // Closed explicitly because this test doesn't use launchMain and the activity is still
        // running.
        scenario.close()
    }
}
