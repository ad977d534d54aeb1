/*
 * Builds the main screen from shared state: the connection state and emergency mode come from
 * VpnStatus flows, and the subscription figures come from vpn_prefs. A tap on the connection
 * button does one of two things. It either applies the runtime config on the IO dispatcher and
 * hands off to prepareAndStartVpnWithRetry, or it stops the service. A successful start launches
 * the connect monitor in this screen's coroutine scope, which is cancelled when the screen leaves
 * composition. Dialogs and overlays sit in the outer Box above the scrolling column and are
 * switched by remembered boolean states.
 */
package com.jallalix.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: connection button and state, reconnect, energy saving, battery protection,
 * subscription time left, referral overlays and the ways to the other screens.
 */
@Composable
fun SetiVpnApp() {
    val context = LocalContext.current
    // Precondition: LocalContext must be an Activity, because the consent and battery calls below
    // take one.
    val activity = context as Activity
    val appContext = remember(context) { context.applicationContext }
    val scope = rememberCoroutineScope()
    // The same file whose changes refresh the subscription line, and from which the overlays read
    // user_code and referral_alias.
    val prefs = remember(appContext) { appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE) }

    val connectionState by VpnStatus.connectionState.collectAsState()
    val emergencyMode by VpnStatus.isEmergencyMode.collectAsState()
    // True while a server switch runs. It disables the switch button, so a second tap cannot start
    // an overlapping reconnectFlow.
    val emergencySwitchInProgress = remember { mutableStateOf(false) }

    // A new monitor replaces the previous one, so only the latest start is timed.
    val monitorJob = remember { mutableStateOf<Job?>(null) }
    // Also passed to the consent callback, reconnectFlow and energySavingToggle, so every start
    // path shares this one job slot.
    val startConnectMonitor: () -> Unit = {
        monitorJob.value?.cancel()
        monitorJob.value = scope.launch { connectMonitor(appContext) }
    }
    // Consent granted in the system dialog continues the start the same way.
    lateinit var vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
    // lateinit is needed because the callback refers to the launcher it is being registered as.
    // The callback runs only after a launch, when the variable is already set. A result other than
    // RESULT_OK leaves the state unchanged.
    vpnPrepareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            scope.launch { prepareAndStartVpnWithRetry(activity, vpnPrepareLauncher, appContext, startConnectMonitor) }
        }
    }
    // connectionState is read at tap time. DISCONNECTED and ERROR start a connection, while
    // CONNECTING, CONNECTED and RECONNECTING all call stop, so a tap during a pending connect also
    // stops.
    val onConnectionClick: () -> Unit = {
        when (connectionState) {
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> scope.launch {
                // The config work runs on IO. A false result ends in ERROR with the reason
                // "config", and the consent step is never reached.
                val ready = withContext(Dispatchers.IO) { ConfigStore.applyDesiredRuntimeConfig(appContext, true) }
                if (!ready) {
                    ConnectionError.setReason("config")
                    VpnStatus.updateState(ConnectionState.ERROR)
                } else {
                    prepareAndStartVpnWithRetry(activity, vpnPrepareLauncher, appContext, startConnectMonitor)
                }
            }
            else -> VpnControl.stop(appContext)
        }
    }

    // Read once on first composition; after that, only the switch changes it.
    var energySaving by remember { mutableStateOf(VpnPowerHelper.isEnergySavingModeEnabled(appContext)) }
    val showBatteryDialog = remember { batteryProtectionDialogState() }

    var subscriptionStatus by remember { mutableStateOf(SubscriptionPrefs.getEffectiveStatus(appContext)) }
    // The countdown below lowers this value between preference updates.
    var remainingSeconds by remember { mutableLongStateOf(SubscriptionPrefs.getTrustedRemainingSeconds(appContext)) }
    // A change to any key in vpn_prefs re-reads both status and remaining seconds, which also
    // resets the local countdown to the stored value. The returned disposable is what Compose runs
    // when the effect leaves or prefs changes.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            subscriptionStatus = SubscriptionPrefs.getEffectiveStatus(appContext)
            remainingSeconds = SubscriptionPrefs.getTrustedRemainingSeconds(appContext)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        SubscriptionTimerDisposable(prefs, listener)
    }
    // Runs for the life of the screen, one tick per second, and stops at zero. Example: 65 s left
    // shows 00:01:05, and 00:01:04 a second later.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            if (remainingSeconds > 0) remainingSeconds -= 1
        }
    }

    // Decided once on first composition; only the overlay's onFinished hides it again.
    val showInvite = remember { referralInviteState().apply { value = ReferralInvitePrefs.shouldShowInvite(appContext) } }
    val showReferralCode = remember { mutableStateOf(false) }

    // The column scrolls inside this Box, and the dialog and overlays drawn after it sit on top.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF000000))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SETI VPN", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Light)
            // Modifier order matters here. The outer ring is drawn behind the full 180 dp circle,
            // and the click area covers all of it. The 14 dp padding then shrinks the area the
            // inner ring is drawn behind.
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .drawBehind(ConnectionButtonOuterRing)
                    .clickable(onClick = onConnectionClick)
                    .padding(14.dp)
                    .drawBehind(ConnectionButtonInnerRing),
                contentAlignment = Alignment.Center
            ) {
                // Matches the click handler: only DISCONNECTED and ERROR lead to a start, and
                // every other state shows the stop label.
                Text(
                    text = when (connectionState) {
                        ConnectionState.DISCONNECTED -> "Подключить"
                        ConnectionState.ERROR -> "Повторить"
                        else -> "Отключить"
                    },
                    color = Color.White,
                    fontSize = 20.sp
                )
            }
            Text(
                text = when (connectionState) {
                    ConnectionState.DISCONNECTED -> "Отключено"
                    ConnectionState.CONNECTING -> "Подключение..."
                    ConnectionState.CONNECTED -> "Подключено"
                    ConnectionState.RECONNECTING -> "Переподключение..."
                    // In the ERROR state the text comes from ConnectionError instead of a fixed
                    // label, and it is the only state drawn in red.
                    ConnectionState.ERROR -> ConnectionError.getDisplayMessage()
                },
                color = if (connectionState == ConnectionState.ERROR) Color(0xFFEF4444) else Color(0xFF9CA3AF)
            )
            if (emergencyMode) {
                Text("Резервный режим", color = Color(0xFFF59E0B))
            }
            // The server switch is offered only in the same three states in which the main button
            // stops.
            if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED ||
                connectionState == ConnectionState.RECONNECTING
            ) {
                OutlinedButton(
                    onClick = {
                        emergencySwitchInProgress.value = true
                        scope.launch {
                            // Receives the same launcher, monitor starter and busy flag that the
                            // other start paths use.
                            reconnectFlow(appContext, activity, vpnPrepareLauncher, startConnectMonitor, emergencySwitchInProgress)
                        }
                    },
                    enabled = !emergencySwitchInProgress.value
                ) {
                    Text("Сменить сервер")
                }
            }

            // Re-evaluated on every recomposition, which the one-second countdown triggers.
            Text(
                text = "Подписка: $subscriptionStatus, осталось ${formatRemaining(remainingSeconds)}",
                color = Color(0xFF9CA3AF)
            )

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Энергосбережение", color = Color.White, modifier = Modifier.weight(1f))
                // The choice is stored first. A running service is touched only through
                // energySavingToggle; when the service is off, only the stored value changes.
                Switch(
                    checked = energySaving,
                    onCheckedChange = { enabled ->
                        energySaving = enabled
                        VpnPowerHelper.setEnergySavingModeEnabled(appContext, enabled)
                        if (SetiVpnService.isRunning) {
                            scope.launch { energySavingToggle(appContext, startConnectMonitor) }
                        }
                    }
                )
            }
            // Called during composition and not observed as state. The button therefore appears or
            // disappears only when something else recomposes this column, such as the countdown.
            if (VpnPowerHelper.needsBatteryProtectionAction(appContext)) {
                OutlinedButton(onClick = { showBatteryDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Защита от батареи")
                }
            }
            OutlinedButton(onClick = { showReferralCode.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Код приглашения")
            }
            // The other screens open as separate activities started from this context.
            OutlinedButton(
                onClick = { context.startActivity(Intent(context, AppBypassActivity::class.java)) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Приложения мимо VPN")
            }
            OutlinedButton(
                onClick = { context.startActivity(Intent(context, ShareProxyActivity::class.java)) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Раздача")
            }
            OutlinedButton(
                onClick = { context.startActivity(Intent(context, AiAssistantActivity::class.java)) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("SETI AI")
            }
        }

        if (showBatteryDialog.value) {
            AlertDialog(
                onDismissRequest = { showBatteryDialog.value = false },
                title = { Text("Защита VPN") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(VpnPowerHelper.protectionInstructions())
                        // The shortcut to the app details page appears only when VpnPowerHelper
                        // recommends it for this device.
                        if (VpnPowerHelper.shouldRecommendRealmeProtection(appContext)) {
                            TextButton(onClick = { VpnPowerHelper.openAppDetailsSettings(activity) }) {
                                Text("Настройки приложения")
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (!VpnPowerHelper.requestIgnoreBatteryOptimizations(activity)) {
                            // Fallback for when the direct exemption request returns false. The
                            // dialog closes either way.
                            VpnPowerHelper.openBatteryOptimizationSettings(activity)
                        }
                        showBatteryDialog.value = false
                    }) {
                        Text("Разрешить")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showBatteryDialog.value = false }) { Text("Закрыть") }
                }
            )
        }
        if (showReferralCode.value) {
            // Prefs are read each time the overlay is composed, so a value saved while it is
            // closed shows on the next open.
            ReferralCodeOverlay(
                invitedCode = prefs.getString("user_code", null),
                ownReferralAlias = prefs.getString("referral_alias", null),
                onDismiss = { showReferralCode.value = false }
            )
        }
        if (showInvite.value) {
            // A missing user_code reaches the overlay as an empty string.
            ReferralInviteOverlay(
                invitedCode = prefs.getString("user_code", null).orEmpty(),
                onFinished = { showInvite.value = false }
            )
        }
    }
}

/** 93784 seconds give "1 д 02:03:04". */
private fun formatRemaining(seconds: Long): String {
    // A day is 86,400 seconds, and the clock part wraps within the day. So 90,000 s gives "1 д
    // 01:00:00", and 3,599 s gives "00:59:59" with no day part.
    val days = seconds / 86_400
    val clock = "%02d:%02d:%02d".format((seconds % 86_400) / 3600, (seconds % 3600) / 60, seconds % 60)
    return if (days > 0) "$days д $clock" else clock
}
