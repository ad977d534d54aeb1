package com.jallalix.vpn

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Внутреннее кольцо (1dp). */
internal val ConnectionButtonInnerRing: DrawScope.() -> Unit = {
    drawCircle(
        color = Color.White.copy(alpha = 0.1f),
        radius = size.minDimension / 2,
        style = Stroke(width = 1.dp.toPx())
    )
}
