package com.jallalix.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Тонкая обёртка вокруг [ShareProxyScreen]; закрывается по возврату с экрана.
 */
class ShareProxyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SETIVPNTheme {
                // Back from the screen finishes the activity, returning to whatever started it.
                ShareProxyScreen(onBack = { finish() })
            }
        }
    }
}
