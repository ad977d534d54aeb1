/*
 * Records uncaught exceptions into one JSON file in app-private storage and uploads it on a later
 * call. install wraps the existing default handler so that persist runs first and the earlier
 * handler still receives the crash. trySendPending posts the file's text to the backend crash
 * endpoint. It deletes the file only after a successful HTTP response. Each new crash overwrites
 * the pending file, so at most one report waits. The report carries the device ID, app and OS
 * details, a truncated stack trace, and the current VPN status and last connection reason.
 */
package com.jallalix.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CrashReporter {
    private const val TAG = "CrashReporter"

    private const val PENDING_FILE = "crash_pending.json"

    /**
     * take keeps at most this many characters, bounding both the file and the request.
     */
    private const val MAX_EXCEPTION_CHARS = 1_000
    private const val MAX_STACKTRACE_CHARS = 25_000

    private fun pendingFile(context: Context): File = File(context.filesDir, PENDING_FILE)

    fun install(context: Context) {
        // Captured before replacement so the chain continues; if it is null, no further handler
        // runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                persist(context, thread, throwable)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to persist crash", t)
            } finally {
                // finally makes the earlier handler run even when persisting fails.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    fun trySendPending(context: Context) {
        val file = pendingFile(context)
        if (!file.exists()) return

        try {
            val json = file.readText()
            // A blank file is discarded instead of sent.
            if (json.isBlank()) {
                file.delete()
                return
            }

            // Short limits of 5 s to connect and 7 s to read or write keep the upload from
            // stalling for long.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(7, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(7, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val body = json.toRequestBody("application/json".toMediaType())
            // The second element of the returned pair is ignored.
            val (response, _) = BackendApi.makeApiRequest(
                client,
                "/crash/report",
                "POST",
                body
            )

            // A null response skips this block, leaving the file for the next attempt; use closes
            // the response.
            response?.use { resp ->
                if (resp.isSuccessful) {
                    Log.i(TAG, "Crash report sent")
                    file.delete()
                } else {
                    Log.w(TAG, "Crash report send failed: HTTP ${resp.code}")
                }
            }
        } catch (t: Throwable) {
            // Any error, network included, leaves the file in place for a retry.
            Log.w(TAG, "Crash report send error", t)
        }
    }

    private fun persist(context: Context, thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stacktrace = sw.toString()
            .take(MAX_STACKTRACE_CHARS)

        // An IOException with a null message becomes "java.io.IOException: ".
        val exceptionStr = (throwable.javaClass.name + ": " + (throwable.message ?: ""))
            .take(MAX_EXCEPTION_CHARS)

        val hwid = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) {
            ""
        }

        val abis = try {
            Build.SUPPORTED_ABIS?.joinToString() ?: ""
        } catch (_: Exception) {
            ""
        }

        val json = JSONObject().apply {
            put("api_version", 1)
            put("created_at_ms", System.currentTimeMillis())

            put("hwid", hwid)
            put("app_version_code", UpdateManager.CURRENT_VERSION_CODE)
            put("app_version_name", "0.7.1-crashreport")
            put("sdk_int", Build.VERSION.SDK_INT)
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("model", Build.MODEL ?: "")
            put("abis", abis)

            put("thread", thread.name ?: "")
            put("exception", exceptionStr)
            put("stacktrace", stacktrace)

            // Useful context for debugging
            put("connection_state", VpnStatus.connectionState.value.name)
            put("connection_reason", ConnectionError.lastReason)
            put("is_emergency", VpnStatus.isEmergencyModeEnabled())
        }

        // This replaces any earlier pending report.
        pendingFile(context).writeText(json.toString())
        Log.e(TAG, "Crash persisted (will send on next start): $exceptionStr")
    }
}
