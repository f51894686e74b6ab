// Stand-in for the outside servers the app talks to: the subscription servers (/sub/), the RU
// lists server (/v1/routing/) and the update server (/update/); the account server is AccountStub
// (/v1/). One JDK HttpServer on 127.0.0.1 serves them all. The subscriptions' servers come from
// stubs/data/servers.json and point at ports on 127.0.0.1 that this stub opens (one is closed),
// so pings measure real connects.
package com.zalvelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalvelor.app.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    private const val HOST = "127.0.0.1"
    private var server: HttpServer? = null

    /** Entries of servers.json, each with its "port" filled in at start. */
    private var servers: List<JSONObject> = emptyList()

    var baseUrl: String = ""
        private set

    // RU lists: the version served, a list that parse refuses.
    @Volatile var listsVersion: String = "2025.01.15"
    @Volatile var listsBroken: Boolean = false

    // Updates: the version on offer (its name is "0.<code>.0"), a wrong sha256 in the record, a
    // record with no size, the number of requests for the record.
    @Volatile var updateVersionCode: Int = BuildConfig.VERSION_CODE
    @Volatile var updateBadSha: Boolean = false
    @Volatile var updateNoSize: Boolean = false
    @Volatile var updateChecks: Int = 0

    private val networks: List<String> by lazy { List(5120) { "10.${it / 256}.${it % 256}.0/24" } }
    private val apk: ByteArray by lazy { Random(19).nextBytes(300 * 1024) }
    private val apkSha: String by lazy {
        MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }

    /** Starts once; each call points the app (the system properties) at this server. */
    @Synchronized
    fun start() {
        if (server == null) serve()
        System.setProperty("zalvelor.api", baseUrl)
        System.setProperty("zalvelor.lists", "$baseUrl/v1/routing/ru")
        System.setProperty("zalvelor.updates", "$baseUrl/update/latest.json")
    }

    private fun serve() {
        val data = JSONArray(File("stubs/data/servers.json").readText())
        servers = List(data.length()) { i ->
            data.getJSONObject(i).also { it.put("port", listen(it.getBoolean("open"))) }
        }
        val http = HttpServer.create(InetSocketAddress(HOST, 0), 0)
        http.createContext("/sub/", ::subscription)
        http.createContext("/v1/routing/", ::lists)
        http.createContext("/update/", ::update)
        http.createContext("/v1/", AccountStub())
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        server = http
        baseUrl = "http://$HOST:${http.address.port}"
    }

    /** A port that accepts and closes connections, or, when not [open], a port nobody listens on. */
    private fun listen(open: Boolean): Int {
        val socket = ServerSocket(0, 50, InetAddress.getByName(HOST))
        val port = socket.localPort
        if (!open) {
            socket.close()
            return port
        }
        thread(isDaemon = true) { while (!socket.isClosed) runCatching { socket.accept().close() } }
        return port
    }

    private fun HttpExchange.reply(code: Int, body: String? = null, type: String = "text/plain; charset=utf-8") =
        reply(code, body?.toByteArray(), type)

    private fun HttpExchange.reply(code: Int, body: ByteArray?, type: String) {
        if (body != null) responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        responseBody.use { if (body != null) it.write(body) }
    }

    private fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /** /sub/base64, /sub/plain, /sub/json; /sub/status/NNN answers NNN with no body. */
    private fun subscription(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/sub/")
        if (path.startsWith("status/")) return exchange.reply(path.removePrefix("status/").toInt())
        val body = when (path) {
            "base64" -> base64(links())
            "plain" -> links()
            "json" -> configs().toString(2)
            else -> return exchange.reply(404)
        }
        val expire = System.currentTimeMillis() / 1000 + 30 * 86_400
        exchange.responseHeaders.apply {
            set("subscription-userinfo", "upload=1073741824; download=2147483648; total=10737418240; expire=$expire")
            // Headers travel as Latin-1: the Russian title goes in the base64: form.
            set("profile-title", if (path == "base64") "base64:" + base64("Тестовая подписка") else "Test subscription")
            set("profile-update-interval", "12")
        }
        exchange.reply(200, body)
    }

    /** Share links, one a line: vless/trojan as URLs, vmess as base64 of its JSON. */
    private fun links(): String = servers.joinToString("\n") { s ->
        val protocol = s.getString("protocol")
        val params = s.getJSONObject("params")
        if (protocol == "vmess") {
            val json = JSONObject().put("v", "2").put("ps", s.getString("name")).put("add", HOST)
                .put("port", s.getInt("port").toString()).put("id", s.getString("id")).put("aid", "0")
                .put("net", s.getString("network")).put("type", "none").put("tls", s.getString("security"))
            params.keys().forEach { json.put(it, params.get(it)) }
            "vmess://" + base64(json.toString())
        } else {
            val query = listOf("type" to s.getString("network"), "security" to s.getString("security")) +
                params.keys().asSequence().map { it to params.getString(it) }
            "$protocol://${encode(s.getString("id"))}@$HOST:${s.getInt("port")}?" +
                query.joinToString("&") { (k, v) -> "$k=${encode(v)}" } + "#" + encode(s.getString("name"))
        }
    }

    /** Xray JSON configs: the server's outbound and a freedom one. */
    private fun configs(): JSONArray = JSONArray(servers.map { s ->
        val protocol = s.getString("protocol")
        val endpoint = JSONObject().put("address", HOST).put("port", s.getInt("port"))
        val settings = if (protocol == "trojan") {
            JSONObject().put("servers", JSONArray().put(endpoint.put("password", s.getString("id"))))
        } else {
            val user = JSONObject().put("id", s.getString("id"))
            if (protocol == "vless") {
                user.put("encryption", "none").put("flow", s.getJSONObject("params").optString("flow"))
            } else {
                user.put("alterId", 0).put("security", "auto")
            }
            JSONObject().put("vnext", JSONArray().put(endpoint.put("users", JSONArray().put(user))))
        }
        val stream = JSONObject().put("network", s.getString("network")).put("security", s.getString("security"))
        JSONObject().put("remarks", s.getString("name")).put(
            "outbounds",
            JSONArray()
                .put(JSONObject().put("tag", "proxy").put("protocol", protocol).put("settings", settings)
                    .put("streamSettings", stream))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom")),
        )
    })

    /** 304 when asked for the current version (unless broken). */
    private fun lists(exchange: HttpExchange) {
        val asked = exchange.requestURI.rawQuery.orEmpty().split("&")
            .firstOrNull { it.startsWith("version=") }
            ?.let { URLDecoder.decode(it.removePrefix("version="), "UTF-8") }
        when {
            !listsBroken && asked == listsVersion -> exchange.reply(304)
            else -> exchange.reply(
                200,
                JSONObject()
                    .put("version", listsVersion)
                    // Too few networks: parse refuses a broken list.
                    .put("ips", JSONArray(if (listsBroken) networks.take(10) else networks))
                    .put("domains", JSONArray(listOf("domain:ru", "domain:xn--p1ai", "domain:su")))
                    .put("apps", JSONArray(listOf("ru.example.bank", "ru.example.maps")))
                    .toString(),
                "application/json",
            )
        }
    }

    /** /update/latest.json, the version record; /update/app.apk, the file it names. */
    private fun update(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/update/latest.json" -> {
                updateChecks++
                val record = JSONObject()
                    .put("version_code", updateVersionCode)
                    .put("version_name", "0.$updateVersionCode.0")
                    .put("url", "$baseUrl/update/app.apk")
                    .put("sha256", if (updateBadSha) "0".repeat(64) else apkSha)
                    .put("size", if (updateNoSize) null else apk.size.toLong())
                    .put("changes", "Исправления и улучшения")
                exchange.reply(200, record.toString(), "application/json")
            }
            "/update/app.apk" -> exchange.reply(200, apk, "application/vnd.android.package-archive")
            else -> exchange.reply(404)
        }
    }
}
