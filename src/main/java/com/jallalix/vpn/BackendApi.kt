/*
 * Tries each base in AuthServers.BASE_URLS in order and returns the first response it gets, with a
 * null error. Only a thrown exception moves on to the next base, so any HTTP status ends the loop.
 * If every base throws, it returns a null response and the last exception.
 */
package com.jallalix.vpn

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object BackendApi {
    private const val TAG = "BackendApi"

    fun makeApiRequest(client: OkHttpClient, path: String, method: String = "GET", body: RequestBody? = null): Pair<Response?, Exception?> {
        var lastError: Exception? = null
        for (base in AuthServers.BASE_URLS) {
            try {
                Log.i(TAG, "Trying API base: $base")
                val requestBuilder = Request.Builder().url("$base$path")
                // Only "POST" with a non-null body sends a POST; anything else sends a GET.
                if (method == "POST" && body != null) {
                    requestBuilder.post(body)
                } else {
                    requestBuilder.get()
                }
                val response = client.newCall(requestBuilder.build()).execute()
                return Pair(response, null)
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Failed to connect to $base: ${e.message}")
            }
        }
        return Pair(null, lastError)
    }
}
