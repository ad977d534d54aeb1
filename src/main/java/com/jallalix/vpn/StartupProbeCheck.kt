/*
 * Probes every startup target at the same time over SOCKS and returns whether at least one
 * answered. Each check runs on Dispatchers.IO inside coroutineScope, so the result comes only
 * after all probes finish.
 */
package com.jallalix.vpn

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Параллельно проверяет доступность целей через SOCKS; true, если доступна хотя бы одна.
 */
internal suspend fun SetiVpnService.isAnyStartupProbeReachableViaSocks(
    targets: List<SetiVpnService.StartupProbeTarget>,
): Boolean = coroutineScope {
    val checks = targets.map { target ->
        async(Dispatchers.IO) {
            target.name to isStartupEndpointReachableViaSocks(target)
        }
    }
    val results = checks.awaitAll()
    // With an empty target list no probe runs, and the result is false, logged as a failure.
    val ok = results.any { it.second }
    val targetNames = targets.joinToString("/") { it.name }
    if (ok) {
        val passed = results.filter { it.second }.joinToString(",") { it.first }
        Log.i("SETI-XRAY", "Startup probe passed ($targetNames): $passed")
    } else {
        Log.w("SETI-XRAY", "Startup probe failed: $targetNames unreachable")
    }
    ok
}
