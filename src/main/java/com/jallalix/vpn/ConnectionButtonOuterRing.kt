package com.jallalix.vpn

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Внешнее кольцо (2dp) — радиус = size.minDimension/2 — строго по bounds кнопки. */
internal val ConnectionButtonOuterRing: DrawScope.() -> Unit = {
    drawCircle(
        color = Color.White.copy(alpha = 0.2f),
        radius = size.minDimension / 2,
        style = Stroke(width = 2.dp.toPx())
    )
}
