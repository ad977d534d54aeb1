package com.jallalix.vpn

object AuthServers {
    /** Базовые адреса API бэкенда. */
    val BASE_URLS = listOf(
        "https://api51.vpnauth.example",
        "https://api52.vpnauth.example"
    )
}
