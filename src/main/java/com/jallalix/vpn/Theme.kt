/*
 * Wraps content in Material 3 with a dark scheme: white primary over black text, a pure black
 * background and surface, and a red error color, with other roles left at darkColorScheme
 * defaults.
 */
package com.jallalix.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SETIVPNTheme(content: @Composable () -> Unit) {
    // Fixed dark palette.
    val colors = darkColorScheme(
        primary = Color.White,
        onPrimary = Color.Black,

        background = Color(0xFF000000),

        surface = Color(0xFF000000),

        error = Color(0xFFEF4444),
    )

    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}
