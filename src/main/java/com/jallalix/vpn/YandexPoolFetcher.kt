package com.jallalix.vpn

import android.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Fetches a public subscription pool from a Yandex Disk mirror.
 * Two-step flow (no SDK, plain HTTPS):
 *
 *  1. GET cloud-api.yandex.net/v1/disk/public/resources/download?public_key=<url>
 *     → JSON with "href" — a direct download URL
 *  2. GET <href> → txt body, one vless:// or vmess:// link per line
 *
 * No token is sent; the resource is accessed anonymously.
 */
object YandexPoolFetcher {

    private const val TAG = "YandexPoolFetcher"
    private const val API_HOST = "cloud-api.yandex.net"

    /**
     * Returns (linkList, sha256Hex). Empty link list means the mirror had
     * nothing (or the download failed).
     */
    fun fetchTxtLinks(publicFileUrl: String): Pair<List<String>, String?> {
        // Every failure, including network errors and a malformed href, ends as an empty list with
        // a null hash, so callers cannot tell an empty mirror from a failed fetch.
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()

            // HttpUrl.Builder percent-encodes the public URL as a query value, so its own "?" or
            // "&" cannot split the parameter.
            // The property seti.disk.api, when set, replaces the API base (scheme, host, path prefix).
            val apiUrl = (System.getProperty("seti.disk.api")?.toHttpUrlOrNull()?.newBuilder()
                ?: HttpUrl.Builder().scheme("https").host(API_HOST))
                .addPathSegments("v1/disk/public/resources/download")
                .addQueryParameter("public_key", publicFileUrl)
                .build()

            val metaReq = Request.Builder().url(apiUrl).get().build()
            val href = client.newCall(metaReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "Meta HTTP ${resp.code} for $publicFileUrl")
                    // Returns from fetchTxtLinks itself, because use is inline; the response is
                    // still closed.
                    return Pair(emptyList(), null)
                }
                val body = resp.body?.string() ?: ""
                // A body that is not JSON becomes null and takes the same early-return path as a
                // missing href.
                val json = runCatching { JSONObject(body) }.getOrNull()
                json?.optString("href", "")?.takeIf { it.isNotBlank() }
            } ?: return Pair(emptyList(), null)

            // A malformed href makes url() throw, which the outer catch handles.
            val fileReq = Request.Builder().url(href).get().build()
            client.newCall(fileReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "File HTTP ${resp.code} from Yandex href")
                    return Pair(emptyList(), null)
                }
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                val text = String(bytes, Charsets.UTF_8)
                // Trimming also strips a trailing CR from CRLF lines; distinct keeps the first
                // occurrence's order.
                val links = text.lineSequence()
                    .map { it.trim() }
                    .filter { it.startsWith("vless://") || it.startsWith("vmess://") }
                    .distinct()
                    .toList()
                // The hash covers the raw body, so edits to non-link lines change it too.
                val sha256 = sha256Hex(bytes)
                if (links.isEmpty()) {
                    Log.w(TAG, "Fetched 0 valid links from Yandex mirror")
                } else {
                    Log.i(TAG, "Fetched ${links.size} links from Yandex mirror")
                }
                Pair(links, sha256)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Yandex fetch failed: ${e.message}")
            Pair(emptyList(), null)
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
