/*
 * Compose disposable result that unregisters the given SharedPreferences change listener when the
 * owning effect leaves composition.
 */
package com.jallalix.vpn

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class SubscriptionTimerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
