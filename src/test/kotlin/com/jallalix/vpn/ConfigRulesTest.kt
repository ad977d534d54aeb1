/*
 * Robolectric tests that pin how links become core configs, and how those configs are stored,
 * chosen, patched and cleared. Helpers build vless and vmess links. Other helpers pull from the
 * generated JSON the first outbound, its first vnext server, the inbounds, and the inbound tags of
 * the first routing rule. All file checks go through the app's private xray directory and the
 * vpn_prefs and config_blocklist preference files. The assertions thus fix the shared layout:
 * xray_config.json is the active file, xray_config_N.json the numbered pool, plus
 * xray_primary.json and xray_reserve_N.json.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private lateinit var context: Context
    private lateinit var xrayDir: File

    /**
     * Covers ws transport, TLS with sni, a percent-encoded path and flow in one link; the fragment
     * is the remark.
     */
    private val vlessWsTls = "vless://11111111-2222-3333-4444-555555555555@vl.example.com:8443" +
        "?type=ws&security=tls&sni=sni.example.com&path=%2Fws&flow=xtls-rprx-vision#name"

    /**
     * A minimal link per host. The host also goes into the user id, so each config differs by more
     * than its address.
     */
    private fun vless(host: String) = "vless://aaaa-$host@$host:443?security=none"
    /**
     * extra runs after the defaults, so a test can override a field or remove one.
     */
    private fun vmessJson(extra: JSONObject.() -> Unit = {}) = JSONObject()
        .put("v", "2").put("add", "vm.example.com").put("port", "8443").put("id", "vm-uuid")
        .put("net", "ws").put("host", "cdn.example.com").put("path", "/ws").put("tls", "TLS")
        .put("sni", "sni.example.com").apply(extra).toString()
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * The proxy is taken to be the first outbound.
     */
    private fun proxy(cfg: String) = JSONObject(cfg).getJSONArray("outbounds").getJSONObject(0)
    private fun vnext(cfg: String) = proxy(cfg).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
    private fun inbounds(cfg: String) = JSONObject(cfg).getJSONArray("inbounds")
    private fun inboundTags(file: File): List<String> =
        inbounds(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }
    /**
     * Assumes the DNS rule is the first routing rule and reads the inbound tags it applies to.
     */
    private fun dnsRuleTags(cfg: String): List<String> = JSONObject(cfg).getJSONObject("routing")
        .getJSONArray("rules").getJSONObject(0).getJSONArray("inboundTag")
        .let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun file(name: String) = File(xrayDir, name)
    /**
     * Keys are config.hashCode() as a string, and values are expiry times in ms, as
     * blocklistBansExpiresAndClears writes them directly.
     */
    private fun blocklist() = context.getSharedPreferences("config_blocklist", Context.MODE_PRIVATE)
    private fun vpnPrefs() = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // getDir creates the directory when needed, so file() paths are writable from the start.
        xrayDir = context.getDir("xray", Context.MODE_PRIVATE)
    }

    @Test
    fun generatorBuildsVlessConfigWithLocalSocksInboundAndParsesIpv6Reality() {
        val cfg = ConfigGenerator.generate(vlessWsTls)
        val out = proxy(cfg)
        // Host, port, user id and flow come straight from the link, and port 8443 is stored as a
        // number.
        assertEquals("vless", out.getString("protocol"))
        assertEquals("vl.example.com", vnext(cfg).getString("address"))
        assertEquals(8443, vnext(cfg).getInt("port"))
        val user = vnext(cfg).getJSONArray("users").getJSONObject(0)
        assertEquals("11111111-2222-3333-4444-555555555555", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val ss = out.getJSONObject("streamSettings")
        assertEquals("tls", ss.getString("security"))
        // %2Fws arrives decoded as /ws.
        assertEquals("/ws", ss.getJSONObject("wsSettings").getString("path"))
        assertEquals("sni.example.com", ss.getJSONObject("tlsSettings").getString("serverName"))
        // Only the loopback SOCKS inbound, and the DNS rule covers only it.
        val ins = inbounds(cfg)
        assertEquals(1, ins.length())
        val socks = ins.getJSONObject(0)
        assertEquals("socks-in", socks.getString("tag"))
        assertEquals("127.0.0.1", socks.getString("listen"))
        assertEquals(10808, socks.getInt("port"))
        assertEquals("socks", socks.getString("protocol"))
        assertEquals(listOf("socks-in"), dnsRuleTags(cfg))

        // Bracketed IPv6 host and REALITY with both pbk and sid.
        val reality = ConfigGenerator.generate("vless://u6@[2001:db8::1]:2053?security=reality&pbk=PUB&sid=ab12&sni=r.example.com")
        // The brackets are stripped from the address.
        assertEquals("2001:db8::1", vnext(reality).getString("address"))
        assertEquals(2053, vnext(reality).getInt("port"))
        val rs = proxy(reality).getJSONObject("streamSettings")
        assertEquals("reality", rs.getString("security"))
        assertEquals("PUB", rs.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("ab12", rs.getJSONObject("realitySettings").getString("shortId"))

        // A remark with no query parameters stays out of the host and port.
        val remark = ConfigGenerator.generate("vless://u7@plain.example.com:2083#remark")
        assertEquals("plain.example.com", vnext(remark).getString("address"))
        assertEquals(2083, vnext(remark).getInt("port"))
    }

    @Test
    fun generatorBuildsVmessConfigFromLinkAndFromBase64OfWholeLink() {
        val link = "vmess://" + b64(vmessJson())
        val cfg = ConfigGenerator.generate(link)
        val out = proxy(cfg)
        // The string port "8443" becomes the number 8443, the user's security defaults to auto,
        // and tls "TLS" becomes lowercase tls.
        assertEquals("vmess", out.getString("protocol"))
        assertEquals("vm.example.com", vnext(cfg).getString("address"))
        assertEquals(8443, vnext(cfg).getInt("port"))
        val user = vnext(cfg).getJSONArray("users").getJSONObject(0)
        assertEquals("vm-uuid", user.getString("id"))
        assertEquals("auto", user.getString("security"))
        val ss = out.getJSONObject("streamSettings")
        assertEquals("tls", ss.getString("security"))
        assertEquals("cdn.example.com", ss.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("sni.example.com", ss.getJSONObject("tlsSettings").getString("serverName"))
        // The whole vmess:// link base64-encoded once more gives the same config.
        assertEquals(cfg, ConfigGenerator.generate(b64(link)))

        // gRPC takes its service name from the path field.
        val grpc = ConfigGenerator.generate("vmess://" + b64(vmessJson { put("net", "grpc").put("path", "svc") }))
        assertEquals("svc", proxy(grpc).getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"))
    }

    @Test
    fun generatorRejectsMalformedAndUnsupportedLinks() {
        // Returns the exception message, or null when the link was accepted.
        fun rejected(link: String): String? =
            try { ConfigGenerator.generate(link); null } catch (e: Exception) { e.message }
        // Schemes other than vmess are reported with the VLESS message, as the trojan case shows.
        assertEquals("Invalid VLESS link", rejected("trojan://pw@t.example.com:443"))
        // Empty user id.
        assertEquals("Invalid VLESS link", rejected("vless://@h.example.com:443"))
        // REALITY without sid is rejected; the accepted case above had both pbk and sid.
        assertEquals("Invalid VLESS link", rejected("vless://u@h.example.com:443?security=reality&pbk=PUB"))
        // gRPC over VLESS is rejected, unlike gRPC in the vmess test.
        assertEquals("Invalid VLESS link", rejected("vless://u@h.example.com:443?type=grpc"))
        // A broken percent escape.
        assertEquals("Invalid VLESS link", rejected("vless://u@h.example.com:443?path=%zz"))
        assertEquals("Invalid VMess link", rejected("vmess://" + b64("not json")))
        // A vmess JSON with no address.
        assertEquals("Invalid VMess link", rejected("vmess://" + b64(vmessJson { remove("add") })))
        // generateMultiple drops the bad links and keeps the order of the good ones.
        val many = ConfigGenerator.generateMultiple(listOf(vless("a.example.com"), "junk", vless("b.example.com")))
        assertEquals(listOf("a.example.com", "b.example.com"), many.map { vnext(it).getString("address") })
    }

    @Test
    fun generatorAddsShareInboundWhenEnabled() {
        // Sharing on, port 2080.
        val cfg = ConfigGenerator.generate(vlessWsTls, ConfigGenerator.GeneratorOptions(true, 2080))
        val ins = inbounds(cfg)
        assertEquals(2, ins.length())
        // The share inbound is appended after socks-in, listens on all interfaces and speaks the
        // mixed protocol. The DNS rule then covers both tags.
        val share = ins.getJSONObject(1)
        assertEquals("socks-share", share.getString("tag"))
        assertEquals("0.0.0.0", share.getString("listen"))
        assertEquals(2080, share.getInt("port"))
        assertEquals("mixed", share.getString("protocol"))
        assertEquals(listOf("socks-in", "socks-share"), dnsRuleTags(cfg))
    }

    @Test
    fun saveFromApiJsonWritesRuntimeFilesAndRemovesStaleNumberedOnes() {
        val primary = vless("primary.example.com")
        val pool = listOf("a", "b", "c", "d").map { vless("$it.example.com") }
        val json = JSONObject().put("primary_config", primary).put("configs", JSONArray(pool))
            .put("reserve_configs", JSONArray(listOf(vless("r.example.com"))))
            .put("primary_mode_enabled", true)
        // The third argument, true, lets the active xray_config.json be overwritten; the later
        // call passes false.
        assertTrue(ConfigStore.saveFromApiJson(context, json, true))

        assertEquals("primary.example.com", vnext(file("xray_primary.json").readText()).getString("address"))
        // Primary has hard priority for the active config over configs[0].
        assertEquals(file("xray_primary.json").readText(), file("xray_config.json").readText())
        // Four pool links give exactly xray_config_0 to xray_config_3, in list order.
        assertEquals(listOf("a", "b", "c", "d").map { "$it.example.com" },
            (0..3).map { vnext(file("xray_config_$it.json").readText()).getString("address") })
        assertFalse(file("xray_config_4.json").exists())
        assertEquals("r.example.com", vnext(file("xray_reserve_0.json").readText()).getString("address"))
        // The raw primary link is also kept in vpn_prefs under primary_vless.
        assertEquals(primary, vpnPrefs().getString("primary_vless", null))
        assertTrue(ConfigStore.isPrimaryModeEnabled(context))

        // A shorter list later: stale numbered files go; without overwrite the active file stays.
        val active = file("xray_config.json").readText()
        // junk is dropped, so only xray_config_0.json is written, and the first call's _1 to _3
        // are deleted.
        val shorter = JSONObject().put("configs", JSONArray(listOf(vless("e.example.com"), "junk")))
        assertTrue(ConfigStore.saveFromApiJson(context, shorter, false))
        assertEquals("e.example.com", vnext(file("xray_config_0.json").readText()).getString("address"))
        assertFalse(file("xray_config_1.json").exists())
        assertFalse(file("xray_config_3.json").exists())
        assertEquals(active, file("xray_config.json").readText())

        // No links at all: nothing to save.
        assertFalse(ConfigStore.saveFromApiJson(context, JSONObject().put("configs", JSONArray()), true))
    }

    @Test
    fun selectBestWritesSingleCandidateAndIgnoresBlocklistWhenAllBanned() = runBlocking {
        val a = ConfigGenerator.generate(vless("a.example.com"))
        val b = ConfigGenerator.generate(vless("b.example.com"))
        // No candidates: the result is false and no active file is written.
        assertFalse(ConfigSelector.selectBest(context, emptyList()))
        assertFalse(file("xray_config.json").exists())

        // One candidate left after the banned one is filtered out; an earlier run's array goes.
        file("xray_config_1.json").writeText(a)
        ConfigBlocklist.ban(context, a)
        assertTrue(ConfigSelector.selectBest(context, listOf(a, b)))
        // b lands in both the active file and slot 0.
        assertEquals(b, file("xray_config.json").readText())
        assertEquals(b, file("xray_config_0.json").readText())
        assertFalse(file("xray_config_1.json").exists())

        // The same for a single reserve candidate.
        file("xray_reserve_0.json").writeText(a)
        file("xray_config_1.json").writeText(b)
        // a is still banned from above, so this pick also goes through the all-banned case.
        assertTrue(ConfigSelector.selectFromReservePool(context))
        assertEquals(a, file("xray_config_0.json").readText())
        assertFalse(file("xray_config_1.json").exists())

        // Every candidate banned: the blocklist is ignored and the config still selected.
        assertTrue(ConfigSelector.selectBest(context, listOf(a)))
        assertEquals(a, file("xray_config.json").readText())
        assertEquals(a, file("xray_config_0.json").readText())
        // Ignoring the blocklist does not lift the ban.
        assertTrue(ConfigBlocklist.isBanned(context, a))
    }

    @Test
    fun verifyAndSwitchMovesToNextNumberedConfigWhenCheckFails() = runBlocking {
        // Nothing listens on 127.0.0.1:10808, so the post-connect check fails (3 s real delay on IO).
        val cfgs = listOf("a", "b", "c").map { ConfigGenerator.generate(vless("$it.example.com")) }
        cfgs.forEachIndexed { i, c -> file("xray_config_$i.json").writeText(c) }
        file("xray_config.json").writeText(cfgs[0])
        // Each call moves the active file one step along the numbered pool. No ban is recorded and
        // the pool files stay as they were. Two calls take about 6 s.
        assertTrue(ConfigSelector.verifyAndSwitch(context))
        assertEquals(cfgs[1], file("xray_config.json").readText())
        // A second failure moves on to #2 rather than back to #0.
        assertTrue(ConfigSelector.verifyAndSwitch(context))
        assertEquals(cfgs[2], file("xray_config.json").readText())
        assertEquals(cfgs, (0..2).map { file("xray_config_$it.json").readText() })
        assertFalse(file("xray_config_3.json").exists())
        assertTrue(blocklist().all.isEmpty())
    }

    @Test
    fun latencyCheckPointsTheCoreAtTheGeoAssetsThatStartCopied() {
        // Os.chmod does nothing under Robolectric, so the core's file is executable ahead.
        file("xray").apply { createNewFile(); setExecutable(true, true) }
        // A first start with the empty executable copies the geo assets, and the process is
        // destroyed at once.
        XrayRunner.start(context).getOrThrow().destroy()
        // A core of the test's own that records where it was told to find its assets.
        val seen = File(context.cacheDir, "asset-dir.txt")
        // \$ stops Kotlin from interpolating, so the shell expands XRAY_LOCATION_ASSET; the output
        // path is single-quoted for the shell.
        file("xray").writeText("#!/bin/sh\necho \"\$XRAY_LOCATION_ASSET\" > '${seen.absolutePath}'\n")
        // The fake core reports no measurement, and measureLatency returns Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, XrayRunner.measureLatency(context, ConfigGenerator.generate(vless("a.example.com"))))
        val assetDir = File(seen.readText().trim())
        // The directory the core was pointed at holds both geo files.
        assertTrue(File(assetDir, "geoip.dat").exists() && File(assetDir, "geosite.dat").exists())
    }

    @Test
    fun blocklistBansExpiresAndClears() {
        val cfg = "{\"n\":1}"
        val other = "{\"n\":2}"
        val stale = "{\"n\":3}"
        // Expired one second ago.
        blocklist().edit().putLong(stale.hashCode().toString(), System.currentTimeMillis() - 1000).commit()
        ConfigBlocklist.ban(context, cfg)
        assertTrue(ConfigBlocklist.isBanned(context, cfg))
        assertFalse(ConfigBlocklist.isBanned(context, other))
        val expiry = blocklist().getLong(cfg.hashCode().toString(), 0L)
        // A ban lasts 30 min. The window from 29 to 30 min allows for the time passed since ban.
        assertTrue(expiry - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        // ban() also swept the other expired entry.
        assertFalse(blocklist().contains(stale.hashCode().toString()))

        // An expired entry reads as not banned and is removed.
        blocklist().edit().putLong(other.hashCode().toString(), System.currentTimeMillis() - 1).commit()
        assertFalse(ConfigBlocklist.isBanned(context, other))
        assertFalse(blocklist().contains(other.hashCode().toString()))

        // clear removes every entry, including live ones.
        ConfigBlocklist.clear(context)
        assertFalse(ConfigBlocklist.isBanned(context, cfg))
        assertTrue(blocklist().all.isEmpty())
    }

    @Test
    fun sharePatcherAddsAndRemovesShareInboundInEveryRuntimeFile() {
        val plain = ConfigGenerator.generate(vless("a.example.com"))
        val names = listOf("xray_config.json", "xray_config_0.json", "xray_primary.json", "xray_reserve_0.json")
        names.forEach { file(it).writeText(plain) }
        // A runtime name with unparseable content, and a non-runtime name with valid content.
        file("xray_config_1.json").writeText("not json")
        file("notes.json").writeText(plain)

        val on = ShareProxyConfigPatcher.patchAllRuntimeConfigs(context, true, 2081)
        // Five runtime-named files are scanned, four rewritten and one failed; notes.json is not
        // counted at all.
        assertEquals(ShareProxyConfigPatcher.PatchResult(5, 4, 1), on)
        names.forEach { n ->
            val cfg = file(n).readText()
            val share = inbounds(cfg).getJSONObject(1)
            assertEquals("socks-share", share.getString("tag"))
            assertEquals("0.0.0.0", share.getString("listen"))
            assertEquals(2081, share.getInt("port"))
            assertEquals("mixed", share.getString("protocol"))
            assertEquals(listOf("socks-in", "socks-share"), dnsRuleTags(cfg))
        }
        assertEquals(plain, file("notes.json").readText())
        // A file that fails, or whose name falls outside the runtime naming, is left byte for
        // byte.
        assertEquals("not json", file("xray_config_1.json").readText())
        // The generator's own share inbound already matches the patch, so nothing changes again.
        assertEquals(ShareProxyConfigPatcher.PatchResult(5, 0, 1),
            ShareProxyConfigPatcher.patchAllRuntimeConfigs(context, true, 2081))
        // Another port replaces the inbound instead of adding a second one.
        ShareProxyConfigPatcher.patchAllRuntimeConfigs(context, true, 3000)
        assertEquals(listOf("socks-in", "socks-share"), inboundTags(file("xray_config.json")))
        assertEquals(3000, inbounds(file("xray_config.json").readText()).getJSONObject(1).getInt("port"))

        // Turning sharing off rewrites the same four files, dropping the share inbound and its DNS
        // tag.
        val off = ShareProxyConfigPatcher.patchAllRuntimeConfigs(context, false, 3000)
        assertEquals(ShareProxyConfigPatcher.PatchResult(5, 4, 1), off)
        names.forEach { n ->
            assertEquals(listOf("socks-in"), inboundTags(file(n)))
            assertEquals(listOf("socks-in"), dnsRuleTags(file(n).readText()))
        }
        // No .tmp files remain in the directory after the patches.
        assertFalse(xrayDir.listFiles().orEmpty().any { it.name.endsWith(".tmp") })
    }

    @Test
    fun upgradeCleanupKeepsListedValuesOnlyAndRunsOncePerMarker() {
        // The marker is versionCode:lastUpdateTime, stored in noBackupFilesDir once cleanup has
        // run.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val marker = "${info.versionCode}:${info.lastUpdateTime}"
        // A mix of values the cleanup keeps and values it resets or removes.
        vpnPrefs().edit()
            .putBoolean("beta_activated", true).putString("user_code", "USER1")
            .putBoolean("vpn_run_requested", true).putBoolean("referral_claimed", true)
            .putString("sub_status", "active").putLong("sub_remaining_at_sync_ms", 5000L)
            .putString("primary_vless", "vless://x").putBoolean("share_socks_enabled", true)
            .commit()
        blocklist().edit().putLong("123", Long.MAX_VALUE).commit()
        file("xray_config.json").writeText("{}")
        File(context.filesDir, "state.txt").writeText("x")

        AppUpgradeCleanup.runIfNeeded(context)

        val p = vpnPrefs()
        // Kept: beta_activated, user_code, the referral claim, sub_status and
        // sub_remaining_at_sync_ms.
        assertTrue(p.getBoolean("beta_activated", false))
        assertEquals("USER1", p.getString("user_code", null))
        assertTrue(ReferralInvitePrefs.isClaimed(context))
        assertEquals("active", p.getString("sub_status", null))
        assertEquals(5000L, p.getLong("sub_remaining_at_sync_ms", -1L))
        // The default passed is true, so false here means vpn_run_requested was written as false,
        // not removed.
        assertFalse(p.getBoolean("vpn_run_requested", true))
        // Removed: the primary link, the share setting, every blocklist entry, the active config
        // and other files in filesDir. The xray directory itself stays.
        assertNull(p.getString("primary_vless", null))
        assertFalse(p.contains("share_socks_enabled"))
        assertTrue(blocklist().all.isEmpty())
        assertFalse(file("xray_config.json").exists())
        assertTrue(xrayDir.isDirectory)
        assertFalse(File(context.filesDir, "state.txt").exists())
        assertEquals(marker, File(context.noBackupFilesDir, "upgrade_cleanup_marker.txt").readText())

        // Same marker: a second run leaves everything alone.
        p.edit().putString("primary_vless", "vless://y").commit()
        file("xray_config.json").writeText("{}")
        // The marker matches, so neither the new primary link nor the recreated config file is
        // touched.
        AppUpgradeCleanup.runIfNeeded(context)
        assertEquals("vless://y", vpnPrefs().getString("primary_vless", null))
        assertTrue(file("xray_config.json").exists())
    }
}
