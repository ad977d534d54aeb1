package com.jallalix.vpn

object AuthServers {
    /** Базовые адреса API бэкенда. Свойство seti.api.base (список через запятую) их заменяет. */
    val BASE_URLS: List<String> get() = System.getProperty("seti.api.base")
        ?.split(",")?.map { it.trim().trimEnd('/') }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
        ?: listOf(
        "https://api51.vpnauth.example",
        "https://api52.vpnauth.example"
    )
}
