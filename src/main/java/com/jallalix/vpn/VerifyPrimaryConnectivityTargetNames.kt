/*
 * Maps a startup probe target to its name as a CharSequence.
 */
package com.jallalix.vpn

private object VerifyPrimaryConnectivityTargetNames : (SetiVpnService.StartupProbeTarget) -> CharSequence {
    override fun invoke(it: SetiVpnService.StartupProbeTarget): CharSequence = it.name
}
