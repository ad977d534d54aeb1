package com.jallalix.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.remember
import dev.chrisbanes.haze.rememberHazeState

/**
 * Hosts the assistant full screen, and closing it finishes this activity.
 */
class AiAssistantActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val hazeState = rememberHazeState()
            // The rotation starts at zero and survives recomposition.
            val arrowRotation = remember { Animatable(0f) }
            AiAssistantFullScreen(
                hazeState = hazeState,
                arrowRotation = arrowRotation,
                onClose = { finish() }
            )
        }
    }
}
