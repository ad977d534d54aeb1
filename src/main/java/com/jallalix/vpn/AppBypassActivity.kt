package com.jallalix.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Отдельный экран (Activity) исключений по приложениям.
 * onClose просто завершает эту Activity.
 */
class AppBypassActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SETIVPNTheme {
                // Closing the screen finishes this activity and returns to whatever launched it.
                AppBypassScreen(onClose = { finish() })
            }
        }
    }
}
