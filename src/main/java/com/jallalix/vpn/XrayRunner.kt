/*
 * Starts the bundled Xray binary as a child process and uses short-lived Xray instances to measure
 * proxy latency. start() picks an ABI asset folder, prefers the binary in the native library
 * directory and otherwise copies it into the private "xray" directory, then writes geo data and
 * config there before launching. measureLatency() reuses that binary and directory, writing a
 * temporary config that points at a free local port and timing one HTTP request through it. Every
 * start() call shares one preferences file and one on-disk config.
 */
package com.jallalix.vpn

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File

object XrayRunner {
    private const val TAG = "SETI-XRAY"
    private const val XRAY_DIR = "xray"
    private const val PREFS_NAME = "vpn_prefs"

    /**
     * Returns the running process on success; the caller owns it and must stop it. Any exception
     * from copying or launching becomes Result.failure instead of propagating.
     */
    fun start(context: Context): Result<Process> {
        return try {
            val xrayDir = context.getDir(XRAY_DIR, Context.MODE_PRIVATE)
            if (!xrayDir.exists()) xrayDir.mkdirs()

            // Fails before any file is written if neither supported ABI folder exists among the
            // assets.
            val abi = pickAbi(context) ?: return Result.failure(IllegalStateException("Xray assets not found"))

            val nativeLibDir = context.applicationInfo.nativeLibraryDir ?: ""
            val nativeXray = File(nativeLibDir, "libxray.so")
            Log.i(TAG, "nativeLibraryDir=${nativeLibDir} exists=${nativeXray.exists()}")
            var xrayBin = nativeXray

            // The fallback copy uses overwrite = true, so the asset binary is rewritten on every
            // start.
            if (!xrayBin.exists()) {
                Log.w(TAG, "native lib not extracted; falling back to app-private file")
                xrayBin = File(xrayDir, "xray")
                copyAssetIfNeeded(context, "$XRAY_DIR/$abi/xray", xrayBin, overwrite = true)
            }
            val geoip = File(xrayDir, "geoip.dat")
            val geosite = File(xrayDir, "geosite.dat")
            val config = File(xrayDir, "xray_config.json")

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isBeta = prefs.getBoolean("beta_activated", false)

            // Geo files are copied only when missing and are never refreshed after that.
            copyAssetIfNeeded(context, "$XRAY_DIR/$abi/geoip.dat", geoip, overwrite = false)
            copyAssetIfNeeded(context, "$XRAY_DIR/$abi/geosite.dat", geosite, overwrite = false)
            
            // Copy config; overwrite only when not in beta and no runtime config exists yet
            val hasRuntimeConfig = config.exists() && config.length() > 0
            // For example, with beta off and no config file, the asset is copied. With beta off
            // and a non-empty config, the existing file is kept. With beta on, an existing file is
            // never replaced, but a missing one is still copied.
            copyAssetIfNeeded(
                context,
                "xray_config.json",
                config,
                overwrite = (!isBeta && !hasRuntimeConfig)
            )

            // Make the copied binary executable (owner rwx)
            if (!xrayBin.absolutePath.startsWith(nativeLibDir)) {
                // Only the fallback copy is made executable, because files in the native library
                // directory are not changed here.
                try {
                    Os.chmod(xrayBin.absolutePath, 0b111_000_000)
                } catch (e: Exception) {
                    Log.w(TAG, "chmod failed, fallback to setExecutable", e)
                    xrayBin.setExecutable(true, true)
                    xrayBin.setReadable(true, true)
                    xrayBin.setWritable(true, true)
                }
            }

            val cmd = listOf(
                xrayBin.absolutePath,
                "run",
                "-c",
                config.absolutePath
            )

            Log.i(TAG, "Starting Xray: ${xrayBin.absolutePath}")
            // Merging stderr into stdout lets a single reader thread drain all output.
            val pb = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .directory(xrayDir)
            val process = pb.start()

            // The reader thread ends when the process closes its output, usually when it exits.
            Thread {
                try {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line -> Log.i(TAG, line) }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Log reader stopped", e)
                }
            }.start()

            Log.i(TAG, "Xray process started")
            Result.success(process)
        } catch (e: Exception) {
            Log.e(TAG, "Xray start failed", e)
            Result.failure(e)
        }
    }

    /**
     * Picks in preference order. For example, assets listing armeabi-v7a and arm64-v8a yield
     * arm64-v8a. A null or empty listing yields null.
     */
    private fun pickAbi(context: Context): String? {
        val assetNames = context.assets.list(XRAY_DIR)?.toSet() ?: emptySet()
        val preferred = listOf("arm64-v8a", "armeabi-v7a")
        return preferred.firstOrNull { assetNames.contains(it) }
    }

    private fun copyAssetIfNeeded(
        context: Context,
        assetPath: String,
        dest: File,
        overwrite: Boolean
    ) {
        // When a copy happens, dest is truncated and rewritten in full.
        if (dest.exists() && !overwrite) {
            return
        }
        context.assets.open(assetPath).use { input ->
            dest.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Returns the round-trip time in milliseconds, or Long.MAX_VALUE for any failure. Without a
     * native binary, it relies on start() having already copied the fallback binary and geo files.
     */
    fun measureLatency(context: Context, configJson: String): Long {
        val tempId = java.util.UUID.randomUUID().toString()
        val tempConfigFile = File(context.cacheDir, "xray_test_$tempId.json")
        var process: Process? = null
        val randomPort = try {
            // The probe socket is closed by use, which frees the port before Xray binds it.
            java.net.ServerSocket(0).use { it.localPort }
        } catch (e: Exception) {
            Log.e(TAG, "No free port for measureLatency")
            return Long.MAX_VALUE
        }

        try {
            // Bind the first inbound to the chosen local port
            val configObj = org.json.JSONObject(configJson)
            // A missing or empty inbounds array throws, and the catch below turns that into
            // Long.MAX_VALUE.
            val inbounds = configObj.getJSONArray("inbounds")
            val inbound = inbounds.getJSONObject(0)
            inbound.put("port", randomPort)
            inbound.put("listen", "127.0.0.1")

            // No Xray logging during the latency check
            val logObj = org.json.JSONObject()
            logObj.put("loglevel", "none")
            configObj.put("log", logObj)

            tempConfigFile.writeText(configObj.toString())

            // This only checks that ABI assets exist; the binary is located again below.
            pickAbi(context) ?: return Long.MAX_VALUE
            val nativeLibDir = context.applicationInfo.nativeLibraryDir ?: ""
            val nativeXray = File(nativeLibDir, "libxray.so")
            val xrayBin = if (nativeXray.exists()) nativeXray else File(context.getDir(XRAY_DIR, Context.MODE_PRIVATE), "xray")

            if (!xrayBin.exists()) return Long.MAX_VALUE
            if (!xrayBin.canExecute()) xrayBin.setExecutable(true)

            val cmd = listOf(xrayBin.absolutePath, "run", "-c", tempConfigFile.absolutePath)
            val pb = ProcessBuilder(cmd)
                .directory(context.cacheDir)
                .redirectErrorStream(true)
            
            // Point Xray at the xray dir, where start() copies the geo assets
            pb.environment()["XRAY_LOCATION_ASSET"] = context.getDir(XRAY_DIR, Context.MODE_PRIVATE).absolutePath
            
            process = pb.start()

            // Give the process time to start up
            Thread.sleep(800)

            if (!process.isAlive) {
                Log.w(TAG, "Latency check process died immediately")
                return Long.MAX_VALUE
            }

            // For example, start 1000 and end 1350 give 350 ms, including the SOCKS handshake and
            // the upstream connection.
            val startTime = System.currentTimeMillis()
            
            // Request through the local SOCKS inbound
            val proxyAddress = java.net.InetSocketAddress("127.0.0.1", randomPort)
            val proxy = java.net.Proxy(java.net.Proxy.Type.SOCKS, proxyAddress)
            val url = java.net.URL("http://connectivitycheck.gstatic.com/generate_204")
            
            val connection = url.openConnection(proxy) as java.net.HttpURLConnection
            // The connect and read timeouts bound the request to about 8 s after the 800 ms wait.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.requestMethod = "HEAD"
            connection.instanceFollowRedirects = false

            var code = -1
            try {
                code = connection.responseCode
            } catch (e: Exception) {
                // A failed request leaves code at -1
            }
            
            val endTime = System.currentTimeMillis()
            connection.disconnect()
            
            // Only 200 or 204 count as success. Redirects are not followed, so any 3xx yields
            // Long.MAX_VALUE.
            return if (code == 204 || code == 200) {
                endTime - startTime
            } else {
                 Log.w(TAG, "Latency check returned HTTP $code")
                 Long.MAX_VALUE
            }

        } catch (e: Exception) {
            Log.w(TAG, "Latency check exception: ${e.message}") 
            return Long.MAX_VALUE
        } finally {
            // Stop the test process and remove the temp config
            process?.let {
                if (it.isAlive) {
                    it.destroy()
                }
            }
            try {
                tempConfigFile.delete()
            } catch (e: Exception) {
            }
        }
    }
}
