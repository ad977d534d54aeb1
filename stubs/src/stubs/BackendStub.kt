/*
 * Stand-in, on loopback only, for the app's backend API (AuthServers.BASE_URLS), its AI assistant
 * (AiAssistantApi) and the public-disk mirror of the reserve pool (YandexPoolFetcher), written from
 * the app's own callers. The licence endpoints (/check, /register, /register/bootstrap) always
 * refuse: nothing here grants access. The release, pool and subscription come from stubs/data.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendStub {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bodies of the crash reports received, in order. */
    val crashReports: MutableList<String> = CopyOnWriteArrayList()

    /** Referral code -> invited code of its owner; empty unless a test fills it. */
    private val inviters = mutableMapOf<String, String>()
    /** Invited code -> referral code it claimed. */
    private val claims = mutableMapOf<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendStub {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, JSONObject().put("detail", e.toString()))
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Points the app's backend, AI assistant and public-disk API at this server. */
    fun pointAppHere() {
        System.setProperty("seti.api.base", baseUrl)
        System.setProperty("seti.ai.base", baseUrl)
        System.setProperty("seti.disk.api", baseUrl)
    }

    @Synchronized
    fun addInviter(referralCode: String, ownerInvitedCode: String) {
        inviters[referralCode] = ownerInvitedCode
    }

    @Synchronized
    fun claimedReferral(invitedCode: String): String? = claims[invitedCode]

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            // Licence server: always refused.
            method == "GET" && path.startsWith("/check/") ->
                send(ex, 404, JSONObject().put("detail", "Device not registered"))
            method == "POST" && path == "/register/bootstrap" ->
                send(ex, 409, JSONObject().put("detail", "No free codes available"))
            method == "POST" && path == "/register" ->
                send(ex, 400, JSONObject().put("detail", "Invalid code"))

            method == "POST" && path == "/crash/report" -> {
                crashReports.add(body)
                send(ex, 200, JSONObject().put("status", "ok"))
            }
            method == "POST" && path == "/referral/claim" -> referralClaim(ex, JSONObject(body))
            method == "GET" && path == "/app/latest" ->
                send(ex, 200, JSONObject(File("stubs/data/update.json").readText()))
            method == "POST" && path == "/v1/assist" -> assist(ex, JSONObject(body))

            method == "GET" && path == "/v1/disk/public/resources/download" -> {
                if (ex.requestURI.rawQuery?.contains("public_key=") == true) {
                    send(ex, 200, JSONObject().put("href", "$baseUrl/files/pool.txt"))
                } else {
                    send(ex, 400, JSONObject().put("error", "public_key is required"))
                }
            }
            method == "GET" && path == "/files/pool.txt" -> sendFile(ex, File("stubs/data/pool.txt"))
            method == "GET" && path == "/files/subscription.txt" -> sendFile(ex, File("stubs/data/subscription.txt"))

            else -> send(ex, 404, JSONObject().put("detail", "Not Found"))
        }
    }

    private fun referralClaim(ex: HttpExchange, req: JSONObject) {
        val referralCode = req.optString("referral_code").trim()
        val invitedCode = req.optString("invited_code").trim()
        if (referralCode.isEmpty()) {
            send(ex, 400, JSONObject().put("detail", "Referral token is required"))
            return
        }
        val (code, answer) = synchronized(this) {
            val owner = inviters[referralCode]
            when {
                owner == null -> 404 to JSONObject().put("detail", "Inviter code not found")
                owner == invitedCode -> 400 to JSONObject().put("detail", "Self-referral")
                claims.containsKey(invitedCode) -> 409 to JSONObject().put("detail", "Referral is already claimed")
                else -> {
                    claims[invitedCode] = referralCode
                    200 to JSONObject().put("status", "claimed").put("applied_referral_code", referralCode)
                }
            }
        }
        send(ex, code, answer)
    }

    /** A plain answer built from the request; no profile fields, since the licence refuses. */
    private fun assist(ex: HttpExchange, req: JSONObject) {
        val question = req.optString("question")
        if (question.isBlank()) {
            send(ex, 400, JSONObject().put("detail", "question is required"))
            return
        }
        val answer = StringBuilder("Ответ стенда на вопрос: «$question».")
        val game = req.optString("game")
        if (game.isNotBlank()) answer.append(" Игра: $game.")
        val apps = req.optJSONArray("bypass_apps") ?: JSONArray()
        if (apps.length() > 0) {
            val names = (0 until apps.length()).joinToString(", ") { apps.optString(it) }
            answer.append(" Приложений в обходе VPN: ${apps.length()} ($names).")
        }
        send(ex, 200, JSONObject().put("answer", answer.toString()).put("source_api", "stub"))
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        val bytes = file.readBytes()
        ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
