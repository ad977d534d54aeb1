package com.belvetec.ang.service

import android.util.Log

/**
 * JNI wrapper for hev-socks5-tunnel. TProxyStartService receives the
 * config file path + TUN fd; TProxyStopService stops it and
 * TProxyGetStats reads the tunnel statistics.
 */
class TProxyService {
    companion object {
        @Volatile
        private var loaded = false

        init {
            // Throwable is caught because a load failure is an Error; catching it keeps class
            // initialization from failing.
            loaded = try {
                System.loadLibrary("hev-socks5-tunnel")
                true
            } catch (t: Throwable) {
                Log.e("SETI-TUN", "hev-socks5-tunnel load failed", t)
                false
            }
        }

        /**
         * Calling the external functions while this is false throws UnsatisfiedLinkError.
         */
        val isAvailable: Boolean get() = loaded

        @JvmStatic external fun TProxyStartService(configPath: String, fd: Int)
        @JvmStatic external fun TProxyStopService()
        @JvmStatic external fun TProxyGetStats(): LongArray?
    }
}
