/*
 * Turns a proxy share link into an xray JSON config string. The link may be a VMess link, a VLESS
 * link, either one base64-wrapped, or, for VLESS only, an http(s) address whose body holds the
 * link. generate picks VMess or VLESS, parses the link into a private data class, builds the
 * protocol's proxy outbound with buildStreamSettings, and wraps it in buildConfigSkeleton. The
 * skeleton adds the shared inbounds, DNS routing and FakeDNS. Every call builds fresh JSON
 * objects, and the object keeps no state between calls.
 */
package com.jallalix.vpn

import android.util.Base64
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses VLESS and VMess links and generates xray JSON configurations.
 */
object ConfigGenerator {
    /**
     * The local SOCKS inbound listens on loopback only, so only this device can reach it.
     */
    private const val LOCAL_SOCKS_HOST = "127.0.0.1"
    private const val LOCAL_SOCKS_PORT = 10808
    private const val LOCAL_SOCKS_TAG = "socks-in"
    private const val SHARE_SOCKS_TAG = "socks-share"
    /**
     * The LAN share inbound binds to all interfaces, so other hosts on the network can connect to
     * it.
     */
    private const val SHARE_SOCKS_HOST = "0.0.0.0"
    private const val DEFAULT_SHARE_SOCKS_PORT = 10809
    private const val FAKE_DNS_IP_POOL = "198.18.0.0/15"
    const val LOCAL_FAKE_DNS_SERVER = "198.18.0.2"
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000

    /**
     * shareLanSocksPort is read only when shareLanSocksEnabled is true; otherwise no second
     * inbound is emitted.
     */
    data class GeneratorOptions(
        val shareLanSocksEnabled: Boolean = false,
        val shareLanSocksPort: Int = DEFAULT_SHARE_SOCKS_PORT
    )

    /**
     * VMess is checked first, both as a prefixed link and as a base64-wrapped one. Anything else,
     * including http(s) addresses, goes to the VLESS path. A parse failure throws a plain
     * Exception instead of returning null.
     */
    fun generate(link: String, options: GeneratorOptions = GeneratorOptions()): String {
        val trimmed = link.trimStart()
        return when {
            trimmed.startsWith("vmess://") || isBase64Vmess(link) -> {
                val vmess = parseVmess(link) ?: throw Exception("Invalid VMess link")
                buildVmessJson(vmess, options).toString()
            }
            else -> {
                val vless = parseVless(link) ?: throw Exception("Invalid VLESS link")
                buildVlessJson(vless, options).toString()
            }
        }
    }

    /**
     * Links that fail to parse are dropped silently, so the result can be shorter than the input;
     * surviving configs keep their input order.
     */
    fun generateMultiple(links: List<String>, options: GeneratorOptions = GeneratorOptions()): List<String> {
        return links.mapNotNull { link ->
            try { generate(link, options) } catch (e: Exception) { null }
        }
    }

    private fun isBase64Vmess(input: String): Boolean {
        try {
            val decoded = String(Base64.decode(input.trim(), Base64.DEFAULT))
            return decoded.startsWith("vmess://")
        } catch (e: Exception) {
            return false
        }
    }

    // ── Parsing ──────────────────────────────────────────────

    private data class VlessData(
        val uuid: String, val address: String, val port: Int,
        val type: String, val security: String, val flow: String,
        val sni: String, val pbk: String, val sid: String,
        val fp: String, val path: String, val host: String,
        val serviceName: String
    )

    private data class VmessData(
        val uuid: String, val address: String, val port: Int,
        val alterId: Int, val scy: String, val net: String,
        val type: String, val host: String, val path: String,
        val tls: String, val sni: String, val fp: String,
        val ps: String
    )

    private fun parseVless(inputUrl: String): VlessData? {
        try {
            // If it's a URL (http/https), try to read it — the response may be plain text or base64 vless://
            val fileContent = if (inputUrl.startsWith("http://") || inputUrl.startsWith("https://")) {
                try {
                    readUrlText(inputUrl).trim()
                } catch (e: Exception) {
                    // Failed to read URL — try as if it's a direct vless:// link
                    inputUrl
                }
            } else {
                inputUrl
            }
            // Handle base64-encoded link
            val link = if (fileContent.startsWith("vless://")) {
                fileContent
            } else {
                try {
                    val decoded = String(Base64.decode(fileContent, Base64.DEFAULT))
                    if (decoded.startsWith("vless://")) decoded else fileContent
                } catch (e: Exception) {
                    fileContent
                }
            }
            // Even after the optional base64 unwrap, the text must carry the scheme, or parsing
            // stops with null.
            if (!link.startsWith("vless://")) return null

            val withoutScheme = link.substring(8)
            // The fragment (the display name) and the query are cut off here; only the part
            // between the scheme and "?" or "#" holds uuid@host:port.
            val mainPart = withoutScheme.substringBefore("#").substringBefore("?")
            val queryPart = withoutScheme.substringAfter("?", "").substringBefore("#")

            val uuid = mainPart.substringBefore("@")
            val hostPort = mainPart.substringAfter("@")
            if (uuid.isBlank() || hostPort.isBlank()) return null

            // Handle IPv6 address: [::1]:port or plain host:port
            val (address, port) = parseAddressPort(hostPort)

            // Keys are taken raw and values are URL-decoded. A parameter without "=" gets an empty
            // value. If a key repeats, associate keeps the last value.
            val params = if (queryPart.isNotBlank()) {
                queryPart.split("&").filter { it.isNotBlank() }.associate { p ->
                    p.substringBefore("=") to URLDecoder.decode(p.substringAfter("=", ""), "UTF-8")
                }
            } else emptyMap()

            // Any type other than ws, tcp or grpc falls back to tcp, and any security other than
            // reality, tls or none falls back to none. For example, type=h2 becomes tcp.
            val type = (params["type"] ?: "tcp").lowercase(Locale.ROOT).let { if (it in setOf("ws", "tcp", "grpc")) it else "tcp" }
            val security = (params["security"] ?: "none").lowercase(Locale.ROOT).let { if (it in setOf("reality", "tls", "none")) it else "none" }
            val flow = params["flow"] ?: ""
            val sni = params["sni"] ?: ""
            val pbk = params["pbk"] ?: ""
            val sid = params["sid"] ?: ""
            val fp = params["fp"] ?: "chrome"
            val path = params["path"] ?: "/"
            val host = params["host"] ?: ""
            val serviceName = params["serviceName"] ?: ""

            // Reality needs both the public key and the short id, and gRPC needs a service name,
            // so links missing them are rejected instead of producing an incomplete config.
            if (security == "reality" && (pbk.isBlank() || sid.isBlank())) return null
            if (type == "grpc" && serviceName.isBlank()) return null
            return VlessData(uuid, address, port, type, security, flow, sni, pbk, sid, fp, path, host, serviceName)
        } catch (e: Exception) {
            return null
        }
    }

    private fun parseVmess(inputUrl: String): VmessData? {
        // Unlike parseVless, there is no http fetch here; only the base64 unwrap of the whole text
        // is tried.
        var link = inputUrl.trim()

        // If link is not a vmess:// link, try base64 decode
        if (!link.startsWith("vmess://")) {
            try {
                val decoded = String(Base64.decode(link, Base64.DEFAULT))
                if (decoded.startsWith("vmess://")) link = decoded
            } catch (_: Exception) {}
        }

        try {
            if (!link.startsWith("vmess://")) return null
            // The payload after the 8-character scheme is itself base64 JSON. Both decode errors
            // and JSON errors fall into the catch and return null.
            val jsonStr = String(Base64.decode(link.substring(8), Base64.DEFAULT))
            val j = JSONObject(jsonStr)
            val uuid = j.optString("id", "")
            val address = j.optString("add", "")
            // optString also renders numeric values as text, so "port": 8443 and "port": "8443"
            // both give 8443. A non-numeric port falls back to 443.
            val port = j.optString("port", "443").toIntOrNull() ?: 443
            if (uuid.isBlank() || address.isBlank()) return null
            return VmessData(
                uuid = uuid, address = address, port = port,
                alterId = j.optString("aid", "0").toIntOrNull() ?: 0,
                scy = j.optString("scy", "auto").ifBlank { "auto" },
                net = j.optString("net", "tcp").ifBlank { "tcp" },
                type = j.optString("type", "none").ifBlank { "none" },
                host = j.optString("host", ""),
                path = j.optString("path", "/").ifBlank { "/" },
                tls = j.optString("tls", ""),
                sni = j.optString("sni", ""),
                fp = j.optString("fp", "chrome").ifBlank { "chrome" },
                ps = j.optString("ps", "")
            )
        } catch (e: Exception) {
            return null
        }
    }

    private fun readUrlText(url: String): String {
        // Both timeouts are 5 seconds, so a dead subscription host delays parsing by a bounded
        // time before the fallback in parseVless runs.
        val connection = URL(url).openConnection().apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }
        // Kotlin's reader() decodes as UTF-8, and use closes the stream even if reading throws.
        return connection.getInputStream().use { it.reader().readText() }
    }

    /** Parse "address:port" or "[ipv6]:port". */
    private fun parseAddressPort(addressPort: String): Pair<String, Int> {
        // Example: "[2001:db8::1]:8443" gives host 2001:db8::1 and port 8443; "[::1]" with no port
        // gives port 443.
        if (addressPort.startsWith("[")) {
            // IPv6 in brackets: [::1]:443
            val closeBracket = addressPort.indexOf("]")
            // Without a closing bracket, the text falls through to the colon count below, bracket
            // included.
            if (closeBracket > 0) {
                val host = addressPort.substring(1, closeBracket)
                val portStr = addressPort.substring(closeBracket + 1).removePrefix(":")
                return host to (portStr.toIntOrNull() ?: 443)
            }
        }
        // If there is more than one colon, assume bare IPv6
        val colonCount = addressPort.count { it == ':' }
        // Example: "example.com:8443" gives example.com and 8443; "example.com:abc" keeps the host
        // and falls back to 443.
        if (colonCount == 1) {
            // Single colon => host:port
            val host = addressPort.substringBefore(":")
            val port = addressPort.substringAfter(":", "").toIntOrNull() ?: 443
            return host to port
        }
        // No colon or multiple colons (bare IPv6 without port) => no port specified
        return addressPort to 443
    }

    // ── JSON generation ────────────────────────────────────

    private fun buildStreamSettings(
        network: String, security: String, sni: String, host: String,
        address: String, path: String, fp: String,
        pbk: String = "", sid: String = "",
        serviceName: String = "", headerType: String = "none"
    ): JSONObject {
        // Networks other than ws, tcp or grpc would get no transport block, but both callers
        // normalize the network to these three first.
        val ss = JSONObject()
        ss.put("network", network)
        ss.put("security", security)
        when (network) {
            "ws" -> {
                val ws = JSONObject()
                ws.put("path", path)
                val headers = JSONObject()
                // The WebSocket Host header prefers host, then sni, then address. The TLS
                // serverName below prefers sni first, then host.
                headers.put("Host", if (host.isNotEmpty()) host else if (sni.isNotEmpty()) sni else address)
                ws.put("headers", headers)
                ss.put("wsSettings", ws)
            }
            "tcp" -> {
                val tcp = JSONObject()
                // headerType matters only for tcp; VLESS always passes the default "none", while
                // VMess passes its type field.
                tcp.put("header", JSONObject().put("type", headerType))
                ss.put("tcpSettings", tcp)
            }
            "grpc" -> {
                val grpc = JSONObject()
                grpc.put("serviceName", serviceName)
                ss.put("grpcSettings", grpc)
            }
        }
        val serverName = if (sni.isNotEmpty()) sni else if (host.isNotEmpty()) host else address
        // Security "none" adds no security block, so only the network and sockopt entries appear.
        when (security) {
            "reality" -> {
                val reality = JSONObject()
                reality.put("serverName", serverName)
                reality.put("publicKey", pbk)
                reality.put("shortId", sid)
                reality.put("fingerprint", fp)
                ss.put("realitySettings", reality)
            }
            "tls" -> {
                val tls = JSONObject()
                tls.put("serverName", serverName)
                tls.put("fingerprint", fp)
                ss.put("tlsSettings", tls)
            }
        }
        val sockopt = JSONObject()
        // The keepalive idle time is the same for every generated config; it does not depend on
        // the link.
        sockopt.put("tcpKeepAliveIdle", 30)
        ss.put("sockopt", sockopt)
        return ss
    }

    private fun buildSocksInbound(tag: String, host: String, port: Int): JSONObject {
        val inbound = JSONObject()
        inbound.put("tag", tag); inbound.put("listen", host); inbound.put("port", port)
        // UDP is enabled and sniffing includes fakedns, so traffic sent to FakeDNS addresses can
        // be mapped back to the original domain.
        inbound.put("protocol", "socks"); inbound.put("settings", JSONObject().put("udp", true))
        inbound.put("sniffing", JSONObject().apply {
            put("enabled", true)
            put("destOverride", JSONArray().put("http").put("tls").put("quic").put("fakedns"))
            put("routeOnly", false)
        })
        return inbound
    }

    private fun buildShareMixedInbound(tag: String, host: String, port: Int): JSONObject {
        val inbound = JSONObject()
        inbound.put("tag", tag); inbound.put("listen", host); inbound.put("port", port)
        // A mixed inbound accepts both HTTP and SOCKS clients. With auth noauth, any host that can
        // reach the port may use the proxy.
        inbound.put("protocol", "mixed")
        inbound.put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        inbound.put("sniffing", JSONObject().apply {
            put("enabled", true)
            put("destOverride", JSONArray().put("http").put("tls").put("quic").put("fakedns"))
            put("routeOnly", false)
        })
        return inbound
    }

    /** Common scaffolding shared by VLESS and VMess configs. */
    private fun buildConfigSkeleton(
        proxyOutbound: JSONObject,
        options: GeneratorOptions
    ): JSONObject {
        val root = JSONObject()
        root.put("log", JSONObject().put("loglevel", "warning"))

        // Inbounds
        val inbounds = JSONArray()
        inbounds.put(buildSocksInbound(LOCAL_SOCKS_TAG, LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT))
        if (options.shareLanSocksEnabled) {
            inbounds.put(buildShareMixedInbound(SHARE_SOCKS_TAG, SHARE_SOCKS_HOST, options.shareLanSocksPort))
        }
        root.put("inbounds", inbounds)

        // Outbounds: proxy + dns-out + direct + block
        val outbounds = JSONArray()
        // The proxy outbound is placed first because xray sends traffic that matches no routing
        // rule to the first outbound.
        outbounds.put(proxyOutbound)
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns").put("settings", JSONObject()))
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject()))
        outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", JSONObject()))
        root.put("outbounds", outbounds)

        // Routing: inbound port 53 → dns-out
        val routing = JSONObject()
        routing.put("domainStrategy", "AsIs")
        val rules = JSONArray()
        rules.put(JSONObject().apply {
            put("type", "field")
            // The rule's inbound tags follow the inbound list: the share tag is added only when
            // the share inbound exists. This way, port-53 traffic from either entry point reaches
            // dns-out.
            val inTags = JSONArray().put(LOCAL_SOCKS_TAG)
            if (options.shareLanSocksEnabled) inTags.put(SHARE_SOCKS_TAG)
            put("inboundTag", inTags)
            put("network", "tcp,udp")
            put("port", "53")
            put("outboundTag", "dns-out")
        })
        routing.put("rules", rules)
        root.put("routing", routing)

        // DNS: empty hosts + fakedns server
        root.put("dns", JSONObject().apply {
            put("hosts", JSONObject())
            // With fakedns as the only server and UseIPv4, domain lookups get addresses from the
            // FakeDNS pool instead of real resolutions.
            put("queryStrategy", "UseIPv4")
            put("servers", JSONArray().put(JSONObject().put("address", "fakedns")))
        })

        // FakeDNS IP pool
        root.put("fakedns", JSONArray().put(
            JSONObject().put("ipPool", FAKE_DNS_IP_POOL).put("poolSize", 65535)
        ))

        return root
    }

    /**
     * The VLESS user always gets encryption "none". flow is written only when the link set one, so
     * links without a flow produce no flow key.
     */
    private fun buildVlessJson(data: VlessData, options: GeneratorOptions): JSONObject {
        val proxy = JSONObject()
        proxy.put("tag", "proxy"); proxy.put("protocol", "vless")
        val settings = JSONObject()
        val vnext = JSONObject()
        vnext.put("address", data.address); vnext.put("port", data.port)
        val user = JSONObject()
        user.put("id", data.uuid); user.put("encryption", "none")
        if (data.flow.isNotEmpty()) user.put("flow", data.flow)
        vnext.put("users", JSONArray().put(user))
        settings.put("vnext", JSONArray().put(vnext))
        proxy.put("settings", settings)
        proxy.put("streamSettings", buildStreamSettings(
            data.type, data.security, data.sni, data.host,
            data.address, data.path, data.fp, data.pbk, data.sid, data.serviceName
        ))

        // The outbound is tagged "proxy" so the skeleton can put it first and make it the default
        // route.
        return buildConfigSkeleton(proxy, options)
    }

    private fun buildVmessJson(data: VmessData, options: GeneratorOptions): JSONObject {
        val proxy = JSONObject()
        proxy.put("tag", "proxy"); proxy.put("protocol", "vmess")
        val settings = JSONObject()
        val vnext = JSONObject()
        vnext.put("address", data.address); vnext.put("port", data.port)
        val user = JSONObject()
        user.put("id", data.uuid); user.put("alterId", data.alterId); user.put("security", data.scy)
        vnext.put("users", JSONArray().put(user))
        settings.put("vnext", JSONArray().put(vnext))
        proxy.put("settings", settings)

        // Only a tls value of "tls", in any case, enables TLS; any other value, including reality,
        // gives none.
        val security = when (data.tls.lowercase(Locale.ROOT)) {
            "tls" -> "tls"
            else -> "none"
        }
        // An unknown net, such as h2, is sent as tcp, matching how VLESS types are normalized.
        val network = when (data.net.lowercase(Locale.ROOT)) {
            "ws", "tcp", "grpc" -> data.net.lowercase(Locale.ROOT)
            else -> "tcp"
        }

        proxy.put("streamSettings", buildStreamSettings(
            network, security, data.sni, data.host,
            // VMess links carry the gRPC service name in the path field.
            data.address, data.path, data.fp, serviceName = data.path, headerType = data.type
        ))

        // The VMess and VLESS outputs differ only in the proxy outbound; the inbounds, routing and
        // DNS come from the same skeleton.
        return buildConfigSkeleton(proxy, options)
    }
}
