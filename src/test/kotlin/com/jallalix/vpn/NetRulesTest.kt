/*
 * Checks the network-facing helpers against loopback HTTP servers: the reserve pool download with
 * its six-hour debounce, subscription body parsing, crash report persistence and the failover
 * between API bases. Tiny servers are made per test, count their requests in hits and are
 * collected in servers for tearDown to stop, while a BackendStub covers the app's default
 * endpoints. Endpoints are redirected through system properties, which tearDown clears so one
 * test's redirect can't reach the next. Reserve results are read back from the files in the xray
 * directory and the vpn_prefs keys that ReservePoolMirror writes.
 */
package com.jallalix.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    private lateinit var ctx: Context
    private lateinit var stub: BackendStub
    private val servers = mutableListOf<HttpServer>()

    /** A loopback server answering (code, body) for each path and counting every request. */
    private inner class Tiny(val answer: (path: String, base: String) -> Pair<Int, String>) {
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base get() = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { ex ->
                hits.incrementAndGet()
                val (code, body) = answer(ex.requestURI.path, base)
                val bytes = body.toByteArray()
                // -1 declares no body, whereas 0 would announce a chunked body of unknown length.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            // Recorded so tearDown stops every server a test created.
            servers += server
        }
    }

    /**
     * Resolved against the working directory of the test run.
     */
    private val poolText = File("stubs/data/pool.txt").readText()
    /**
     * The list the mirror must store: every non-blank line, trimmed, in file order.
     */
    private val poolLines = poolText.lines().map { it.trim() }.filter { it.isNotEmpty() }

    private val prefs get() = ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
    private val xrayDir get() = ctx.getDir("xray", Context.MODE_PRIVATE)
    private fun reserve(i: Int) = File(xrayDir, "xray_reserve_$i.json")

    /**
     * Binds a free loopback port and closes it at once, so the returned URL refuses connections.
     */
    private fun closedBase(): String =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Public-disk mirror: meta -> href to /pool, which serves [pool] (or 500 when null). */
    private fun diskMirror(pool: () -> String?) = Tiny { path, base ->
        when (path) {
            "/v1/disk/public/resources/download" -> 200 to JSONObject().put("href", "$base/pool").toString()
            "/pool" -> pool()?.let { 200 to it } ?: (500 to "")
            else -> 404 to ""
        }
    }

    /**
     * runBlocking because ensureReserveFiles suspends; force skips the six-hour debounce.
     */
    private fun ensure(force: Boolean = false) = runBlocking { ReservePoolMirror.ensureReserveFiles(ctx, force) }

    /**
     * Moves the last fetch seven hours back, past the six-hour debounce, so the next ensure
     * fetches again.
     */
    private fun ageLastFetch() =
        prefs.edit().putLong("yandex_pool_last_fetch_ms", System.currentTimeMillis() - 7 * 3_600_000L).commit()

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        stub = BackendStub().start()
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        stub.stop()
        listOf("seti.api.base", "seti.ai.base", "seti.disk.api").forEach { System.clearProperty(it) }
    }

    @Test
    fun reservePool_firstSyncWritesFilesAndPrefs_thenDebouncesUnlessForced() {
        stub.pointAppHere()
        val before = System.currentTimeMillis()
        assertTrue(ensure())
        (0..2).forEach { assertTrue("reserve $it", reserve(it).exists()) }
        // Exactly three reserve files, numbered from 0, one per pool link.
        assertFalse(reserve(3).exists())
        assertTrue(reserve(0).readText().contains("reserve1.example.org"))
        assertTrue(reserve(2).readText().contains("reserve3.example.org"))
        assertEquals(poolLines, JSONArray(prefs.getString("reserve_vless_list", "[]")).let { a ->
            (0 until a.length()).map { a.getString(it) } })
        assertEquals(sha256(poolText), prefs.getString("yandex_pool_last_sha256", null))
        assertTrue(prefs.getLong("yandex_pool_last_fetch_ms", 0L) >= before)

        // Within six hours and not forced: no request at all, still ready.
        val mirror = diskMirror { poolText }
        // Redirected after the first sync, so any further request shows up in hits.
        System.setProperty("seti.disk.api", mirror.base)
        // Would be overwritten if the files were regenerated.
        reserve(0).writeText("marker")
        assertTrue(ensure())
        assertEquals(0, mirror.hits.get())

        // Forced: fetches (meta + file) and regenerates despite the unchanged hash.
        assertTrue(ensure(force = true))
        // Two hits: the metadata request returning the href, then the pool download itself.
        assertEquals(2, mirror.hits.get())
        assertTrue(reserve(0).readText().contains("reserve1.example.org"))
    }

    @Test
    fun reservePool_afterDebounce_unchangedHashKeepsFiles_changedHashRewritesAndPrunes_failureKeeps() {
        var served: String? = poolText
        val mirror = diskMirror { served }
        System.setProperty("seti.disk.api", mirror.base)
        assertTrue(ensure())
        // The first sync always fetches: metadata plus file.
        assertEquals(2, mirror.hits.get())

        // Debounce elapsed, same body: fetched, files untouched, timestamp refreshed.
        reserve(0).writeText("marker")
        ageLastFetch()
        val t = System.currentTimeMillis()
        assertTrue(ensure())
        // The aged timestamp lets the fetch run again, adding two hits to make four.
        assertEquals(4, mirror.hits.get())
        // The body hashes to the stored SHA-256, so the files are kept as they are.
        assertEquals("marker", reserve(0).readText())
        assertTrue(prefs.getLong("yandex_pool_last_fetch_ms", 0L) >= t)

        // Changed body with one link: rewritten, leftovers from the larger pool removed.
        val newLink = "vless://0f0e0d0c-0b0a-4908-8706-050403020100@fresh.example.org:443?type=tcp&security=tls#fresh"
        // The comment line must not reach the stored list, which holds only the link.
        served = "# new pool\n$newLink\n"
        ageLastFetch()
        assertTrue(ensure())
        assertTrue(reserve(0).readText().contains("fresh.example.org"))
        // Files for indexes past the new pool size are deleted.
        assertFalse(reserve(1).exists())
        assertFalse(reserve(2).exists())
        assertEquals(JSONArray(listOf(newLink)).toString(), prefs.getString("reserve_vless_list", null))
        assertEquals(sha256(served!!), prefs.getString("yandex_pool_last_sha256", null))

        // Download fails: still ready from the existing file, nothing deleted.
        served = null
        ageLastFetch()
        assertTrue(ensure())
        // A failed download keeps the old files and still reports the pool as ready.
        assertTrue(reserve(0).readText().contains("fresh.example.org"))
    }

    @Test
    fun subscriptionFetch_plainAndBase64GiveLinks_nonOkGivesEmpty() {
        val links = listOf(
            "vless://1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d@sub1.example.org:443?type=tcp&security=tls#sub-1",
            "vmess://eyJ2IjoiMiIsImFkZCI6InN1YjMuZXhhbXBsZS5vcmcifQ==",
        )
        // CRLF line endings; the trojan line and the dead link must be dropped and the padded
        // vmess line trimmed.
        val body = listOf(
            "# header", links[0], "trojan://pw@t.example.org:443?sni=t#t",
            "vless://dead@0.0.0.0:443?type=tcp#dead", "  ${links[1]}  ", "",
        ).joinToString("\r\n")
        val srv = Tiny { path, _ ->
            when (path) {
                "/plain" -> 200 to body
                "/bare" -> 200 to "vless://1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d@sub1.example.org:443#sub-1"
                "/b64" -> 200 to java.util.Base64.getEncoder().encodeToString(body.toByteArray())
                else -> 404 to links[0]
            }
        }
        // Links keep their order from the body.
        assertEquals(links, SubscriptionFetcher.fetch("${srv.base}/plain"))
        // The same body Base64-encoded must give the same links.
        assertEquals(links, SubscriptionFetcher.fetch("${srv.base}/b64"))
        // A plain body with no "=" still decodes as Base64 without an error; the links must survive.
        assertEquals(listOf("vless://1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d@sub1.example.org:443#sub-1"), SubscriptionFetcher.fetch("${srv.base}/bare"))
        // A non-OK answer gives an empty list even though its body holds a valid link.
        assertEquals(emptyList<String>(), SubscriptionFetcher.fetch("${srv.base}/gone"))
    }

    @Test
    fun crashReport_handlerPersistsAndChains_keepsWhenUnreachable() {
        // Out of reach from the start, so the app's own start-up send can't take the report.
        System.setProperty("seti.api.base", closedBase())
        val pending = File(ctx.filesDir, "crash_pending.json")
        val boom = IllegalStateException("boom-net-42")
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val chained = mutableListOf<Throwable>()
        try {
            // A recording handler is installed first, so the test sees whether CrashReporter
            // passes the exception on to the handler it replaces.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
            CrashReporter.install(ctx)
            // Invoked directly rather than by throwing, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        } finally {
            // Restored in finally, so a failing test doesn't leave these handlers installed for
            // later ones.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertEquals(listOf<Throwable>(boom), chained)
        val saved = JSONObject(pending.readText())
        assertEquals("java.lang.IllegalStateException: boom-net-42", saved.getString("exception"))
        assertEquals(9, saved.getInt("app_version_code"))
        assertEquals(Thread.currentThread().name, saved.getString("thread"))
        // The stack trace holds this test method, where the exception was created.
        assertTrue(saved.getString("stacktrace").contains("crashReport_handlerPersistsAndChains"))

        // The API base refuses connections, so the send fails and the pending report stays on disk
        // for a later try.
        CrashReporter.trySendPending(ctx)
        assertTrue(pending.exists())
        assertTrue(stub.crashReports.isEmpty())
    }

    @Test
    fun makeApiRequest_movesToNextBaseOnlyOnConnectionFailure() {
        val client = OkHttpClient()
        // Bases are comma-separated and tried in order; the first refuses the connection, so the
        // request moves on to the stub.
        System.setProperty("seti.api.base", "${closedBase()},${stub.baseUrl}")
        val (r1, e1) = BackendApi.makeApiRequest(client, "/check/x")
        assertNull(e1)
        r1!!.use {
            // A 404 is an answer, not a connection failure, so it comes back unchanged with no
            // error.
            assertEquals(404, it.code)
            assertTrue(it.body!!.string().contains("Device not registered"))
        }

        val other = Tiny { _, _ -> 200 to "{}" }
        // With the stub first, its 404 must not send the request on to the second base.
        System.setProperty("seti.api.base", "${stub.baseUrl},${other.base}")
        val (r2, _) = BackendApi.makeApiRequest(client, "/check/x")
        r2!!.use { assertEquals(404, it.code) }
        assertEquals(0, other.hits.get())
    }
}
