/*
 * Writes the tunnel's YAML into filesDir on each start and passes its path, together with the raw
 * tun descriptor, to the native service. stop only asks the native side to stop.
 */
package com.jallalix.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belvetec.ang.service.TProxyService
import java.io.File

/**
 * Kotlin side of hev-socks5-tunnel: writes its configuration and hands it the tun descriptor. The
 * SOCKS5 server is the core's local inbound (ConfigGenerator), the MTU the one establishVpn sets.
 */
class Tun2Socks(
    private val service: VpnService,
    private val tunFd: ParcelFileDescriptor
) {
    fun start() {
        // Without the native library the calls below would throw UnsatisfiedLinkError.
        check(TProxyService.isAvailable) { "hev-socks5-tunnel is not available" }
        val config = File(service.filesDir, "tun2socks.yml")
        config.writeText(
            """
            tunnel:
              mtu: 1360
            socks5:
              port: 10808
              address: 127.0.0.1
              udp: 'udp'
            """.trimIndent() + "\n"
        )
        // Only the integer fd is handed over. tunFd is never closed here, so its owner must keep
        // it open until after stop.
        TProxyService.TProxyStartService(config.absolutePath, tunFd.fd)
        Log.i("SETI-TUN", "tun2socks started on fd ${tunFd.fd}")
    }

    fun stop() {
        // Does nothing when the native library is missing, whereas start throws in that case.
        if (TProxyService.isAvailable) TProxyService.TProxyStopService()
    }
}
