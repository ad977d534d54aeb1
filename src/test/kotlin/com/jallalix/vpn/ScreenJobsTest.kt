/*
 * Robolectric UI tests that open single activities through the compose rule and drive them against
 * a BackendStub on loopback, which setUp gets from startBackend and tearDown hands to stopBackend.
 * Because the stub refuses every licence call, the activation tests can only end at a refusal or
 * an error message. Some tests point the backend property at a closed port to make the server
 * unreachable, then call pointAppHere so the next request reaches the stub. Results are read back
 * from prefs, files in the app's private storage, Robolectric's started-activity queue and the
 * stub's recorded crash reports.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Assigned anew before every test, so each test gets a fresh server.
     */
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        backend = startBackend()
    }

    @After
    fun tearDown() = stopBackend(backend)

    @Test
    fun activationRefusedLeadsToCodeEntryAndShortCodeKeepsButtonDisabled() {
        ActivityScenario.launch(BetaAuthActivity::class.java)
        // The stub answers /register/bootstrap with 409 and this detail, so the screen shows the
        // refusal and falls back to manual code entry.
        compose.waitForText("No free codes available")
        // A five-character code is too short, so the confirm button must stay disabled.
        compose.onNode(hasSetTextAction()).performTextInput("12345")
        compose.onNodeWithText("Подтвердить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement(USER_CODE)
        compose.onNodeWithText("Подтвердить").assertIsEnabled().performClick()
        // The stub's /register always answers 400, so the screen reports a wrong code and the
        // activation flag must stay false.
        compose.waitForText("Неверный код")
        assertFalse(vpnPrefs.getBoolean("beta_activated", false))
    }

    @Test
    fun unreachableServerShowsRetry() {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the app's connection is refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("seti.api.base", "http://127.0.0.1:$closed")
        ActivityScenario.launch(BetaAuthActivity::class.java)
        compose.waitForText("Повторить")
        // Puts the live stub back in place before the retry, so the retry succeeds and the screen
        // moves on to the register option.
        backend.pointAppHere()
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForText("Зарегистрироваться")
    }

    @Test
    fun registerOpensTheContactLink() {
        ActivityScenario.launch(BetaAuthActivity::class.java)
        compose.waitForText("Зарегистрироваться")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        // Pops the intent the app asked Robolectric to start; no real activity opens.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://t.me/placeholder_contact", opened.dataString)
    }

    @Test
    fun appBypassChoiceIsStored() {
        val info = PackageInfo().apply {
            packageName = "org.example.game"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.game"; nonLocalizedLabel = "Example Game" }
        }
        shadowOf(app.packageManager).installPackage(info)
        // Starting from an empty set means one toggle click must add exactly this package.
        AppBypassPrefs.setBypassPackages(app, emptySet())
        val scenario = ActivityScenario.launch(AppBypassActivity::class.java)
        compose.onNodeWithText("Example Game").performClick()
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        assertEquals(setOf("org.example.game"), AppBypassPrefs.getBypassPackages(app))
        compose.onNodeWithText("Готово").performClick()
        // Done has to finish the activity once the choice has been stored.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun shareProxyPatchesConfigsAndOpensNetworkSettings() {
        activate()
        // With a null prepare result, VpnService.prepare reports the permission as already
        // granted, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        ActivityScenario.launch(ShareProxyActivity::class.java)
        compose.onNodeWithText("Включить раздачу").performClick()
        compose.waitForText("Раздача включена")
        assertTrue(ShareProxyPrefs.isEnabled(app))
        // The running proxy config is read from the app's private "xray" directory, and one of its
        // inbounds must listen on 10809.
        val runtime = JSONObject(File(app.getDir("xray", Context.MODE_PRIVATE), "xray_config.json").readText())
        val inbounds = runtime.getJSONArray("inbounds")
        assertTrue((0 until inbounds.length()).any { inbounds.getJSONObject(it).optInt("port") == 10809 })
        compose.onNodeWithText("10809").assertExists()
        compose.onNodeWithText("Сеть").performClick()
        // The network button has to open the system tethering settings.
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aiAssistantAnswersTheQuestionAndIgnoresBlankInput() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "device-1")
        ActivityScenario.launch(AiAssistantActivity::class.java)
        // With empty input the send button stays disabled.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Как включить VPN?")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("Как включить VPN?", 5_000)
        // The question shows once as the user's message; the stub's answer quotes it, so a second
        // node containing it means the reply arrived.
        compose.waitUntil(15_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Как включить VPN?", substring = true)).fetchSemanticsNodes().size >= 2
        }
    }

    @Test
    fun crashIsSavedAndSentOnTheNextStart() {
        // The backend is out of reach when the crash happens, so this start's own send can't take
        // the report before the next start does.
        System.setProperty("seti.api.base", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        // Calling the default handler directly stands in for an uncaught throw without killing the
        // test thread; the pending report must then be on disk.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(File(app.filesDir, "crash_pending.json").exists())
        backend.pointAppHere()
        (app as SetiApplication).onCreate()
        // Running onCreate again stands in for the next start; it must send the saved report to
        // the stub and then delete the file.
        compose.waitUntil(10_000) { backend.crashReports.any { it.contains("IllegalStateException: boom") } }
        compose.waitUntil(5_000) { !File(app.filesDir, "crash_pending.json").exists() }
    }
}
