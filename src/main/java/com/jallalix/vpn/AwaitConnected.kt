/*
 * Polls SetiVpnService.isEstablished every 200 ms, returning true once it is set or false when the
 * scope stops being active.
 */
package com.jallalix.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.awaitConnected(): Boolean {
    while (isActive) {
        if (SetiVpnService.isEstablished) {
            return true
        }
        delay(200)
    }
    return false
}
