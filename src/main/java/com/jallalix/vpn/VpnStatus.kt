/*
 * Holds process-wide connection state and an emergency-mode flag as read-only StateFlows that
 * collectors observe and that only this object writes.
 */
package com.jallalix.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStatus {
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _isEmergencyMode = MutableStateFlow(false)
    val isEmergencyMode: StateFlow<Boolean> = _isEmergencyMode.asStateFlow()

    fun updateState(state: ConnectionState) {
        _connectionState.value = state
        // Disconnecting always clears emergency mode, so it cannot carry over to the next
        // connection.
        if (state == ConnectionState.DISCONNECTED) {
            _isEmergencyMode.value = false
        }
    }

    fun setEmergencyMode(enabled: Boolean) {
        _isEmergencyMode.value = enabled
    }

    fun isEmergencyModeEnabled(): Boolean = _isEmergencyMode.value
}
