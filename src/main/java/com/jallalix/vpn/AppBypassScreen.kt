/*
 * Lists every installed app except this one, sorted by label, each with a checkbox tied to the
 * bypass packages kept by AppBypassPrefs. The app list is built once from the package manager. The
 * stored packages are read once into Compose state. Each tap updates that state and writes all of
 * it straight back, so the stored value always matches what is shown. onClose is called only from
 * the header button, and closing does no further saving.
 */
package com.jallalix.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Installed apps with a check each; a checked app skips the tunnel from the next connect on.
 */
@Composable
fun AppBypassScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the package scan and label lookups run once for the screen, not on
    // every recomposition. lowercase() makes the sort ignore case, so "apple" comes before
    // "Banana".
    val apps = remember(context) {
        val pm = context.packageManager
        AppBypassPrefs.installedApplications(context)
            .filter { it.packageName != context.packageName }
            .map { InstalledAppInfo(it.packageName, pm.getApplicationLabel(it).toString()) }
            .sortedBy { it.label.lowercase() }
    }
    // Held as Compose state so each tap recomposes the checkboxes from it.
    var bypass by remember(context) { mutableStateOf(AppBypassPrefs.getBypassPackages(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Приложения мимо VPN", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            OutlinedButton(onClick = onClose) { Text("Готово") }
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by package name, which is unique for each installed app.
            items(apps, key = { it.packageName }) { app ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = app.packageName in bypass,
                        onCheckedChange = { checked ->
                            bypass = if (checked) bypass + app.packageName else bypass - app.packageName
                            AppBypassPrefs.setBypassPackages(context, bypass)
                        }
                    )
                    Text(app.label, color = Color.White)
                }
            }
        }
    }
}
