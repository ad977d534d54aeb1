/*
 * Calls /app/latest through BackendApi and turns the JSON reply into an UpdateInfo. It does so
 * only when version_code is above CURRENT_VERSION_CODE and a URL is present. The link is then
 * opened with a system view intent.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Asks the backend for the latest release and offers it only when it is newer than this build.
 */
object UpdateManager {
    private const val TAG = "UpdateManager"
    /** The installed version code, the same value that CrashReporter reports. */
    const val CURRENT_VERSION_CODE = 9

    data class UpdateInfo(
        val versionCode: Int,
        val changelog: String,
        val url: String
    )

    /**
     * Null when the backend has nothing newer, is unreachable or answers something unusable.
     * Blocking: callers run it off the main thread.
     */
    fun checkForUpdates(client: OkHttpClient): UpdateInfo? {
        val (response, error) = BackendApi.makeApiRequest(client, "/app/latest")
        if (response == null) {
            Log.w(TAG, "Update check unreachable: ${error?.message}")
            return null
        }
        /**
         * use closes the response on every path, including the early returns inside the block.
         */
        return response.use { resp ->
            if (!resp.isSuccessful) return null
            // An empty or non-JSON body gives null instead of throwing.
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull() ?: return null
            val versionCode = json.optInt("version_code", 0)
            val url = json.optString("url")
            // A missing version_code reads as 0 and is never newer. Example: 10 with a URL gives
            // an update, while 9 does not. A missing changelog becomes an empty string.
            if (versionCode <= CURRENT_VERSION_CODE || url.isBlank()) null
            else UpdateInfo(versionCode, json.optString("changelog"), url)
        }
    }

    fun openUpdateLink(context: Context, url: String) {
        // NEW_TASK lets a non-Activity context, such as the application context, start the viewer.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
