/*
 * Holds the last connection failure reason as process-wide state and maps it to a short
 * user-facing message.
 */
package com.jallalix.vpn

object ConnectionError {
    var lastReason: String = ""
        private set

    fun setReason(reason: String) {
        lastReason = reason
    }

    fun clear() {
        lastReason = ""
    }

    fun getDisplayMessage(): String {
        // Branches are tested in order, so "recovery_timeout" must come before "timeout". For
        // example, "xray config error" matches "config" first and gives the configuration message.
        return when {
            lastReason.contains("recovery_timeout", ignoreCase = true) -> "Нужен перезапуск VPN"
            lastReason.contains("blocked", ignoreCase = true) -> "Доступ заблокирован"
            lastReason.contains("timeout", ignoreCase = true) -> "Превышено время ожидания"
            lastReason.contains("config", ignoreCase = true) -> "Ошибка конфигурации"
            lastReason.contains("xray", ignoreCase = true) -> "Ошибка запуска VPN"
            lastReason.contains("network", ignoreCase = true) -> "Нет сети"
            lastReason.isNotEmpty() -> lastReason
            else -> "Ошибка подключения"
        }
    }
}
