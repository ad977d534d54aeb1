/*
 * Reads bundled JSON assets and checks for a prepared runtime config, reporting every failure as a
 * Result instead of throwing. The vless loader extracts one trimmed string field from config.json.
 * The xray loader returns the raw asset text. The readiness check looks in the app's private
 * "xray" directory.
 */
package com.jallalix.vpn

import android.content.Context
import java.io.File
import org.json.JSONObject

object ConfigLoader {

    private fun readAssetText(context: Context, name: String): String {
        // use closes the stream even if reading throws.
        return context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    fun loadVlessFromAssets(context: Context): Result<String> {
        return try {
            val text = readAssetText(context, "config.json")
            // A missing key yields the empty default, which the blank check below turns into a
            // failure.
            val vless = JSONObject(text).optString("vless", "").trim()
            if (vless.isBlank()) {
                Result.failure(IllegalStateException("Empty vless config"))
            } else {
                Result.success(vless)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun loadXrayConfigFromAssets(context: Context): Result<String> {
        return try {
            val text = readAssetText(context, "xray_config.json")
            if (text.isBlank()) {
                Result.failure(IllegalStateException("Empty xray config"))
            } else {
                Result.success(text)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun isRuntimeConfigReady(context: Context): Boolean {
        val filesDir = context.getDir("xray", Context.MODE_PRIVATE)
        val dst = File(filesDir, "xray_config.json")
        // getDir creates the directory if needed; an empty file counts as not ready.
        return dst.exists() && dst.length() > 0
    }
}
