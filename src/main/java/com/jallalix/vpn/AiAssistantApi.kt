/*
 * Sends a question with the device's ANDROID_ID to an assistant HTTP endpoint and parses the JSON
 * reply into AiAssistResult. ask builds the body once and picks a direct or local-SOCKS route from
 * SetiVpnService.isEstablished. It then tries each base URL in order and returns on the first 2xx
 * reply. Non-2xx replies and exceptions move on to the next URL, and after the last one the latest
 * error becomes a Result.failure.
 */
package com.jallalix.vpn

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object AiAssistantApi {
    private const val TAG = "AiAssistantApi"
    private const val XRAY_SOCKS_HOST = "127.0.0.1"
    private const val XRAY_SOCKS_PORT = 10808
    private const val AI_AGENT_KEY = "YOUR_AGENT_KEY"
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Splits the seti.ai.base system property on commas, trims spaces and trailing slashes, and
     * drops empty entries; for example "host-a/ , ,host-b" yields [host-a, host-b]. A missing or
     * unusable value falls back to one built-in base, so the list is never empty.
     */
    private fun baseUrls(): List<String> {
        val raw = System.getProperty("seti.ai.base") ?: "https://ai.assistant.example"
        val urls = raw.split(",")
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
        return if (urls.isNotEmpty()) urls else listOf("https://ai.assistant.example")
    }

    private enum class NetworkRoute {
        DIRECT,
        VPN_SOCKS
    }

    /**
     * Builds a new client on each call; for VPN_SOCKS every connection goes through the local
     * SOCKS listener.
     */
    private fun client(route: NetworkRoute): OkHttpClient {
        val b = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        if (route == NetworkRoute.VPN_SOCKS) {
            b.proxy(
                Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress(XRAY_SOCKS_HOST, XRAY_SOCKS_PORT)
                )
            )
        }
        return b.build()
    }

    /**
     * Blocks on network I/O and must not run on the main thread; it fails before any network use
     * when ANDROID_ID is null or blank.
     */
    fun ask(
        context: Context,
        question: String,
        locale: String = "ru",
        game: String? = null,
        bypassApps: List<String> = emptyList()
    ): Result<AiAssistResult> {
        val hwid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (hwid.isNullOrBlank()) {
            return Result.failure(IllegalStateException("HWID is unavailable"))
        }

        val req = JSONObject()
            .put("hwid", hwid)
            .put("question", question)
            .put("locale", locale)
        // game and bypass_apps are omitted from the body when empty rather than sent as blank
        // values.
        if (!game.isNullOrBlank()) {
            req.put("game", game)
        }
        if (bypassApps.isNotEmpty()) {
            val arr = JSONArray()
            for (app in bypassApps) arr.put(app)
            req.put("bypass_apps", arr)
        }
        val requestJson = req.toString()

        // Route through the local SOCKS proxy while the VPN tunnel is up
        val route = if (SetiVpnService.isEstablished) NetworkRoute.VPN_SOCKS else NetworkRoute.DIRECT
        val http = client(route)
        // Keeps only the error from the most recent attempt; earlier failures are logged and then
        // overwritten.
        var lastError: String? = null
        Log.i(TAG, "AI request route=$route")
        for (base in baseUrls()) {
            val endpoint = "$base/v1/assist"
            try {
                val builder = Request.Builder()
                    .url(endpoint)
                    .post(requestJson.toRequestBody(JSON_MEDIA))
                    .header("Content-Type", "application/json")
                if (AI_AGENT_KEY.isNotBlank()) {
                    builder.header("X-Agent-Key", AI_AGENT_KEY)
                }
                val request = builder.build()

                // use closes the response even on the return below, which exits ask from inside
                // the lambda.
                http.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (resp.isSuccessful) {
                        // A 2xx body that is not valid JSON throws here and is caught below, so
                        // the next base URL is tried.
                        val json = JSONObject(body)
                        return Result.success(
                            AiAssistResult(
                                answer = json.optString("answer", ""),
                                sourceApi = json.optString("source_api").takeIf { it.isNotBlank() },
                                userCode = json.optString("user_code").takeIf { it.isNotBlank() },
                                subscriptionStatus = json.optString("subscription_status").takeIf { it.isNotBlank() },
                                paidUntil = json.optString("paid_until").takeIf { it.isNotBlank() },
                                remainingSeconds = if (json.has("remaining_seconds")) {
                                    // A remaining_seconds value that cannot be read as a long
                                    // becomes null instead of failing the whole reply.
                                    runCatching { json.getLong("remaining_seconds") }.getOrNull()
                                } else null
                            )
                        )
                    }
                    // Prefers the JSON detail field and falls back to the raw body; for example, a
                    // 503 with {"detail":"busy"} gives "HTTP 503: busy".
                    val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull().orEmpty()
                    lastError = "HTTP ${resp.code}: ${detail.ifBlank { body }}"
                    Log.w(TAG, "Assist failed on $endpoint via $route: $lastError")
                }
            } catch (e: Exception) {
                // Timeouts, connection errors and JSON errors end up here, and the loop continues
                // with the next base URL.
                lastError = e.message ?: "network error"
                Log.w(TAG, "Assist network error on $endpoint via $route: ${e.message}")
            }
        }

        return Result.failure(IllegalStateException(lastError ?: "Assistant unavailable"))
    }
}
