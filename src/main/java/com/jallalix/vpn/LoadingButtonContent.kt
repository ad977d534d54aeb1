/*
 * Draws the inside of the activation button's row. While the shared loading flag is true it shows
 * a 24 dp spinner in the onPrimary color, and otherwise it shows the label. Because loading.value
 * is read during composition, changing that state elsewhere recomposes the button.
 */
package com.jallalix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoadingButtonContent(
    private val loading: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        if (loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("Активировать доступ")
        }
    }
}
