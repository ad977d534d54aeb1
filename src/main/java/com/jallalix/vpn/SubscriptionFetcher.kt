package com.jallalix.vpn

import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches vless:// and vmess:// URIs from a subscription URL.
 * Supports plain text (line-separated URIs) and Base64-encoded subscriptions.
 */
object SubscriptionFetcher {
    private const val TAG = "SubFetcher"

    /**
     * execute blocks until the response or a 10-second timeout, so callers must stay off the main
     * thread. A new client is built on every call.
     */
    fun fetch(subscriptionUrl: String): List<String> {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(subscriptionUrl)
                .header("User-Agent", "v2rayNG/1.8.19")
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w(TAG, "HTTP ${response.code} from subscription")
                response.close()
                return emptyList()
            }
            // string() reads the whole body and closes the response. A null body returns an empty
            // list.
            val body = response.body?.string() ?: return emptyList()

            // Try Base64 decode first, fall back to the raw body (also when a plain body decodes
            // without an error into text that holds no links)
            val decoded = try {
                String(Base64.decode(body.trim(), Base64.DEFAULT), Charsets.UTF_8).takeIf { it.contains("://") } ?: body
            } catch (_: Exception) {
                body
            }

            // Extract vless:// and vmess:// URIs
            val configs = decoded.lines()
                .map { it.trim() }
                .filter { it.startsWith("vless://") || it.startsWith("vmess://") }
                .filter { !it.contains("@0.0.0.0:") }
            Log.i(TAG, "Fetched ${configs.size} valid configs from subscription")
            configs
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch subscription: ${e.message}")
            emptyList()
        }
    }
}
