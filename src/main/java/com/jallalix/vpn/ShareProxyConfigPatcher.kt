/*
 * Rewrites the xray JSON runtime configs kept in the app's private "xray" directory so that they
 * match the current share-proxy setting. patchAllRuntimeConfigs gathers the matching files. For
 * each one, patchSingleFile parses the JSON and runs five patch steps in turn on the same root
 * object; each step reports whether it changed anything. A file is rewritten, through a temporary
 * file and a rename, only when at least one step changed it. If one file fails, the failure is
 * counted and logged, and the other files are still patched.
 */
package com.jallalix.vpn

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ShareProxyConfigPatcher {
    private const val TAG = "ShareProxyPatcher"
    private const val SHARE_TAG = "socks-share"
    private const val FRAGMENT_TAG = "fragment"
    private const val SHARE_HOST = "0.0.0.0"
    private const val SHARE_PROTOCOL = "mixed"
    private const val LOCAL_TAG = "socks-in"
    /**
     * The comparisons that use this list check order as well as values, so a config with the same
     * four entries in another order still counts as a mismatch and is rewritten.
     */
    private val DEST_OVERRIDE = listOf("http", "tls", "quic", "fakedns")

    /**
     * A file that needed no change counts only in scannedFiles; patchedFiles and failedFiles are
     * disjoint subsets of it.
     */
    data class PatchResult(
        val scannedFiles: Int,
        val patchedFiles: Int,
        val failedFiles: Int
    )

    fun patchAllRuntimeConfigs(context: Context, shareEnabled: Boolean, sharePort: Int): PatchResult {
        val xrayDir = context.getDir("xray", Context.MODE_PRIVATE)
        val candidates = collectTargets(xrayDir)
        var patched = 0
        var failed = 0
        // Catching Throwable per file means a malformed JSON file or an IO error adds to failed
        // and lets the loop move on to the remaining files.
        candidates.forEach { file ->
            try {
                val changed = patchSingleFile(file, shareEnabled, sharePort)
                if (changed) patched++
            } catch (t: Throwable) {
                failed++
                Log.w(TAG, "Patch failed for ${file.name}: ${t.message}")
            }
        }
        return PatchResult(scannedFiles = candidates.size, patchedFiles = patched, failedFiles = failed)
    }

    /**
     * Keeps only regular files named exactly as a known name or matching xray_config_<digits>.json
     * or xray_reserve_<digits>.json. For example, xray_config_3.json is taken, while
     * xray_config_a.json and xray_config.json.tmp are not. Sorting is by plain string order, so
     * xray_config_10.json comes before xray_config_2.json.
     */
    private fun collectTargets(xrayDir: File): List<File> {
        if (!xrayDir.exists()) return emptyList()
        // listFiles returns null on an IO error, and orEmpty turns that into an empty scan.
        val files = xrayDir.listFiles().orEmpty()
        val knownNames = setOf(
            "xray_config.json",
            "xray_primary.json"
        )
        return files
            .filter { f ->
                f.isFile && (
                    f.name in knownNames ||
                        Regex("^xray_config_\\d+\\.json$").matches(f.name) ||
                        Regex("^xray_reserve_\\d+\\.json$").matches(f.name)
                    )
            }
            .sortedBy { it.name }
    }

    /**
     * Returns false for a missing or blank file without parsing it. A JSON parse error propagates
     * to patchAllRuntimeConfigs, which counts it as a failure.
     */
    private fun patchSingleFile(file: File, shareEnabled: Boolean, sharePort: Int): Boolean {
        if (!file.exists()) return false
        val raw = file.readText()
        if (raw.isBlank()) return false
        val root = JSONObject(raw)
        var changed = false
        // Each patch call sits on the left of || so it always runs; if changed came first, the
        // first true result would short-circuit and skip every later step.
        changed = patchInbounds(root, shareEnabled, sharePort) || changed
        changed = patchSniffingDestOverride(root) || changed
        changed = patchDnsRule(root, shareEnabled) || changed
        changed = patchDnsSettings(root) || changed
        changed = patchFragmentSettings(root) || changed
        if (!changed) return false

        // The new content is written to a sibling .tmp file and then renamed over the original, so
        // readers never see a half-written config, and the .tmp name never matches collectTargets.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(file)) {
            throw IllegalStateException("rename ${tmp.name} -> ${file.name} failed")
        }
        return true
    }

    /**
     * Drops every inbound tagged socks-share and keeps the rest in their order; when sharing is
     * enabled, it appends one freshly built share inbound at the end. Entries that are not objects
     * are skipped, so they vanish whenever the array is rewritten.
     */
    private fun patchInbounds(root: JSONObject, shareEnabled: Boolean, sharePort: Int): Boolean {
        val inbounds = root.optJSONArray("inbounds") ?: return false
        var shareCount = 0
        var shareAlreadyExact = false
        val kept = JSONArray()

        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            if (inbound.optString("tag") == SHARE_TAG) {
                shareCount++
                val listen = inbound.optString("listen")
                val port = inbound.optInt("port", -1)
                val protocol = inbound.optString("protocol")
                val settings = inbound.optJSONObject("settings")
                // A share inbound without settings reads udp as false and so never counts as
                // exact; a missing auth reads as noauth.
                val udp = settings?.optBoolean("udp", false) ?: false
                val auth = settings?.optString("auth", "noauth") ?: "noauth"
                if (
                    listen == SHARE_HOST &&
                    port == sharePort &&
                    protocol == SHARE_PROTOCOL &&
                    auth == "noauth" &&
                    udp
                ) {
                    shareAlreadyExact = true
                }
            } else {
                kept.put(inbound)
            }
        }

        // For example, enabled with two socks-share inbounds, one of them exact, gives shareCount
        // 2, so both are replaced by one new inbound. Enabled with a single exact one leaves the
        // array and its position untouched. Disabled with none returns false.
        val needsChange = when {
            shareEnabled -> shareCount != 1 || !shareAlreadyExact
            else -> shareCount > 0
        }
        if (!needsChange) return false

        if (shareEnabled) {
            kept.put(buildShareInbound(sharePort))
        }
        root.put("inbounds", kept)
        return true
    }

    /**
     * Only inbounds whose sniffing is present and enabled are checked; blank entries are ignored
     * before comparing. For example, ["tls","http","quic","fakedns"] differs in order and is
     * replaced with DEST_OVERRIDE.
     */
    private fun patchSniffingDestOverride(root: JSONObject): Boolean {
        val inbounds = root.optJSONArray("inbounds") ?: return false
        var changed = false

        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            val sniffing = inbound.optJSONObject("sniffing") ?: continue
            if (!sniffing.optBoolean("enabled", false)) continue

            val current = sniffing.optJSONArray("destOverride") ?: JSONArray()
            val currentList = mutableListOf<String>()
            for (j in 0 until current.length()) {
                val value = current.optString(j)
                if (value.isNotBlank()) currentList += value
            }
            if (currentList != DEST_OVERRIDE) {
                val updated = JSONArray()
                DEST_OVERRIDE.forEach { updated.put(it) }
                sniffing.put("destOverride", updated)
                changed = true
            }
        }
        return changed
    }

    /**
     * Only the first rule of type field with outboundTag dns-out and port 53 is edited. Because
     * optString stringifies numbers, a numeric port 53 matches as well. Returns false when
     * routing, rules or such a rule is absent.
     */
    private fun patchDnsRule(root: JSONObject, shareEnabled: Boolean): Boolean {
        val routing = root.optJSONObject("routing") ?: return false
        val rules = routing.optJSONArray("rules") ?: return false

        var dnsRule: JSONObject? = null
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            if (
                rule.optString("type") == "field" &&
                rule.optString("outboundTag") == "dns-out" &&
                rule.optString("port") == "53"
            ) {
                dnsRule = rule
                break
            }
        }
        val rule = dnsRule ?: return false
        // Order matters here too: ["socks-share","socks-in"] does not equal the expected list and
        // gets rewritten.
        val expectedTags = if (shareEnabled) listOf(LOCAL_TAG, SHARE_TAG) else listOf(LOCAL_TAG)

        val current = rule.optJSONArray("inboundTag") ?: JSONArray()
        val currentTags = mutableListOf<String>()
        for (i in 0 until current.length()) {
            val value = current.optString(i)
            if (value.isNotBlank()) currentTags += value
        }
        if (currentTags == expectedTags) return false

        val updated = JSONArray()
        expectedTags.forEach { updated.put(it) }
        rule.put("inboundTag", updated)
        return true
    }

    /**
     * Runs whatever the share setting is. It creates the dns object if it is missing, adds an
     * empty hosts object only when that key is absent (so existing hosts are kept), and forces
     * queryStrategy and a single fakedns server.
     */
    private fun patchDnsSettings(root: JSONObject): Boolean {
        var changed = false
        val dns = root.optJSONObject("dns") ?: JSONObject().also {
            root.put("dns", it)
            changed = true
        }

        if (!dns.has("hosts")) {
            dns.put("hosts", JSONObject())
            changed = true
        }

        if (dns.optString("queryStrategy") != "UseIPv4") {
            dns.put("queryStrategy", "UseIPv4")
            changed = true
        }

        val currentServers = dns.optJSONArray("servers")
        // The address is trimmed, so " fakedns " already matches. A server entry given as a plain
        // string rather than an object yields an empty first value, so the whole list is replaced.
        val first = currentServers?.optJSONObject(0)?.optString("address")?.trim().orEmpty()
        if (currentServers == null || currentServers.length() != 1 || first != "fakedns") {
            dns.put("servers", JSONArray().put(JSONObject().put("address", "fakedns")))
            changed = true
        }

        // The top-level fakedns array must hold exactly one entry with this pool and size; any
        // other shape is replaced as a whole.
        val currentFakeDns = root.optJSONArray("fakedns")
        val fakeDns = currentFakeDns?.optJSONObject(0)
        val pool = fakeDns?.optString("ipPool").orEmpty()
        val poolSize = fakeDns?.optInt("poolSize", -1) ?: -1
        if (currentFakeDns == null || currentFakeDns.length() != 1 || pool != "198.18.0.0/15" || poolSize != 65535) {
            root.put(
                "fakedns",
                JSONArray().put(
                    JSONObject()
                        .put("ipPool", "198.18.0.0/15")
                        .put("poolSize", 65535)
                )
            )
            changed = true
        }

        return changed
    }

    /**
     * Removes outbounds tagged fragment and strips any dialerProxy pointing at that tag from the
     * rest, so no outbound still names a removed one. The array is replaced only when something
     * changed, so entries that are not objects survive otherwise.
     */
    private fun patchFragmentSettings(root: JSONObject): Boolean {
        val outbounds = root.optJSONArray("outbounds") ?: return false
        var changed = false
        val kept = JSONArray()

        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (outbound.optString("tag") == FRAGMENT_TAG) {
                changed = true
                continue
            }

            val stream = outbound.optJSONObject("streamSettings")
            val sockopt = stream?.optJSONObject("sockopt")
            if (sockopt != null && sockopt.optString("dialerProxy") == FRAGMENT_TAG) {
                sockopt.remove("dialerProxy")
                changed = true
            }
            kept.put(outbound)
        }

        if (changed) {
            root.put("outbounds", kept)
        }
        return changed
    }

    /**
     * Produces exactly the shape patchInbounds treats as exact, and sniffing values in
     * DEST_OVERRIDE's order. A second patch run therefore finds nothing to change for this
     * inbound.
     */
    private fun buildShareInbound(port: Int): JSONObject {
        return JSONObject().apply {
            put("tag", SHARE_TAG)
            put("listen", SHARE_HOST)
            put("port", port)
            put("protocol", SHARE_PROTOCOL)
            put(
                "settings",
                JSONObject().apply {
                    put("auth", "noauth")
                    put("udp", true)
                }
            )
            put(
                "sniffing",
                JSONObject().apply {
                    put("enabled", true)
                    put("destOverride", JSONArray().put("http").put("tls").put("quic").put("fakedns"))
                    put("routeOnly", false)
                }
            )
        }
    }
}
