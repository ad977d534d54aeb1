/*
 * Lists the five states a VPN connection can be in.
 */
package com.jallalix.vpn

/**
 * Состояние VPN-подключения.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR
}
