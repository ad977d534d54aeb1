/*
 * Shows a screen that turns LAN proxy sharing on and off and shows the phone's IPv4 address and
 * port for entry on a second device. The activity only hosts the composable and finishes when its
 * back arrow is pressed. The screen reads the enabled flag and port from ShareProxyPrefs and
 * checks VPN consent before enabling. It passes the switch to ShareProxyController and re-reads
 * the flag from prefs if that call refuses. findLanIpv4 finds the address off the main thread on
 * first composition, on every resume and after a successful enable, and the address feeds the
 * copyable IP:port endpoint.
 */
package com.jallalix.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Тонкая обёртка вокруг [ShareProxyScreen]; закрывается по возврату с экрана.
 */
class ShareProxyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SETIVPNTheme {
                ShareProxyScreen(onBack = { finish() })
            }
        }
    }
}

/**
 * All screen state is local. isEnabled starts from prefs, isApplying disables the toggle while a
 * switch is running, and lanIp stays null until detection finishes or when no address is found.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareProxyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Prefs, controller, clipboard and toast calls all use the application context, which is
    // looked up again only if the composition's context changes.
    val appContext = remember(context) { context.applicationContext }
    // This is null when the composition is not hosted by a ComponentActivity, and then the resume
    // observer below is never registered.
    val activityLifecycle = remember(context) { (context as? ComponentActivity)?.lifecycle }
    val scope = rememberCoroutineScope()

    var isEnabled by remember { mutableStateOf(ShareProxyPrefs.isEnabled(appContext)) }
    var isApplying by remember { mutableStateOf(false) }
    var lanIp by remember { mutableStateOf<String?>(null) }
    // The port is read once while the screen stays in composition, so a port stored later does not
    // show until the screen is recreated.
    val port = remember { ShareProxyPrefs.getPort(appContext) }
    val endpoint = remember(lanIp) {
        if (lanIp.isNullOrBlank()) null else "$lanIp:$port"
    }

    // Initial detection runs once, off the main thread, and replaces the null placeholder.
    LaunchedEffect(Unit) {
        lanIp = withContext(Dispatchers.IO) { findLanIpv4() }
    }

    // Re-detect the LAN address whenever the screen comes back to the foreground.
    DisposableEffect(activityLifecycle) {
        // Without a lifecycle there is nothing to observe, but DisposableEffect still needs an
        // onDispose result.
        if (activityLifecycle == null) {
            onDispose { }
        } else {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // This is launched in the composition's scope, so a pending detection is
                    // cancelled if the screen leaves composition.
                    scope.launch { lanIp = withContext(Dispatchers.IO) { findLanIpv4() } }
                }
            }
            activityLifecycle.addObserver(observer)
            // Removing the observer on dispose or on a key change stops duplicate observers and
            // stops callbacks into a disposed composition.
            onDispose { activityLifecycle.removeObserver(observer) }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Раздача") }, navigationIcon = { BackIcon(onBack) }) },
        containerColor = Color(0xFF000000)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF000000))
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = if (isEnabled) "Раздача включена" else "Раздача выключена",
                color = if (isEnabled) Color(0xFF22C55E) else Color(0xFF9CA3AF),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )

            Text("IP телефона", color = Color(0xFF9CA3AF))
            Text(
                text = lanIp ?: "не определён",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )

            Text("Порт", color = Color(0xFF9CA3AF))
            Text(
                text = port.toString(),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )

            Button(
                onClick = {
                    scope.launch {
                        // This is set first, so the button stays disabled until the whole switch,
                        // including the address refresh, completes.
                        isApplying = true
                        val nextEnabled = !isEnabled
                        if (nextEnabled) {
                            // prepare returns null only when VPN consent is already held. A
                            // non-null result stops enabling here and leaves the flag shown as
                            // off.
                            val granted = VpnService.prepare(appContext) == null
                            if (!granted) {
                                isEnabled = false
                                isApplying = false
                                return@launch
                            }
                        }
                        // The label flips at once while the controller call runs.
                        isEnabled = nextEnabled
                        val accepted = ShareProxyController.setEnabled(appContext, nextEnabled, showToast = true)
                        if (!accepted) {
                            // On refusal the flag is re-read from prefs instead of being reverted,
                            // so the UI shows whatever state is stored.
                            isEnabled = ShareProxyPrefs.isEnabled(appContext)
                        } else {
                            isEnabled = nextEnabled
                        }
                        // Only a successful enable refreshes the address; disabling or a refusal
                        // keeps the last value.
                        if (accepted && nextEnabled) {
                            lanIp = withContext(Dispatchers.IO) { findLanIpv4() }
                        }
                        isApplying = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isApplying,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(if (isEnabled) 0xFFB91C1C else 0xFF16A34A)
                )
            ) {
                Text(if (isEnabled) "Выключить раздачу" else "Включить раздачу")
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // When endpoint is null the click returns early, and the button is also disabled
                // in that case.
                OutlinedButton(
                    onClick = {
                        val value = endpoint ?: return@OutlinedButton
                        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("seti_proxy", value))
                        Toast.makeText(appContext, "Скопировано $value", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = endpoint != null
                ) {
                    Text("Скопировать IP:порт")
                }
                // The Boolean result is ignored, so if neither settings screen opens, nothing
                // happens.
                OutlinedButton(
                    onClick = { openNetworkSettings(context) },
                    modifier = Modifier.width(100.dp)
                ) {
                    Text("Сеть")
                }
            }

            Text("Как настроить", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("1. Включите раздачу в SETI.", color = Color(0xFF9CA3AF))
            Text("2. Запишите IP и порт вашего телефона.", color = Color(0xFF9CA3AF))
            Text("3. Нажмите «Сеть» и включите точку доступа.", color = Color(0xFF9CA3AF))
            Text("3.5 Включите VPN SETI.", color = Color(0xFF9CA3AF))
            Text("4. Подключитесь со второго устройства к вашему телефону.", color = Color(0xFF9CA3AF))
            Text("5. На втором устройстве в настройках WI-FI подключении включите ручной прокси-сервер и введите IP и порт.", color = Color(0xFF9CA3AF))
            Text("6. Сохраните и проверьте интернет.", color = Color(0xFF9CA3AF))
        }
    }
}

// Tries the tethering screen first and falls back to the wireless settings.
private fun openNetworkSettings(context: Context): Boolean {
    val intents = listOf(
        Intent("android.settings.TETHER_SETTINGS"),
        Intent(Settings.ACTION_WIRELESS_SETTINGS)
    )
    for (intent in intents) {
        // runCatching turns any throw from startActivity into a failure, so the loop moves on to
        // the next intent. The first intent that starts returns true.
        if (runCatching { context.startActivity(intent) }.isSuccess) {
            return true
        }
    }
    return false
}

/**
 * Returns the first non-loopback IPv4 address of an up, non-loopback interface. Interfaces whose
 * names contain a listed prefix come first, and the result is null when nothing qualifies.
 */
private fun findLanIpv4(): String? {
    val preferredPrefixes = listOf("ap", "wlan", "swlan", "rndis", "usb")
    // An enumeration failure gives an empty list, so the function returns null instead of
    // throwing.
    val interfaces = runCatching { NetworkInterface.getNetworkInterfaces().toList() }
        .getOrDefault(emptyList())
        .filter { it.isUp && !it.isLoopback }

    // Walks the candidates in enumeration order and returns the first IPv4 address found;
    // interfaces with no usable IPv4 address are skipped.
    fun firstIp(candidates: List<NetworkInterface>): String? {
        for (iface in candidates) {
            val address = iface.inetAddresses.toList()
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.hostAddress.isNullOrBlank() }
            if (address != null) return address.hostAddress
        }
        return null
    }

    return firstIp(
        interfaces.filter { iface ->
            preferredPrefixes.any { prefix -> iface.name.lowercase().startsWith(prefix) || iface.name.lowercase().contains(prefix) }
        }
    ) ?: firstIp(interfaces)
}

/**
 * A text arrow stands in for an icon; internal visibility lets other files in the module reuse it.
 */
@Composable
internal fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Text("←", color = Color.White, fontSize = 22.sp)
    }
}
