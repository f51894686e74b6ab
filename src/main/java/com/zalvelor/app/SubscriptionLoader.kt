/*
 * Fetches a subscription URL over HTTP and turns its body into a list of proxy servers, along with
 * traffic, expiry and title metadata read from the response headers. load checks the URL scheme,
 * then tries fetch once with each User-Agent in turn. fetch sends device headers and passes the
 * body to parseServers, which handles JSON configs, plain share links or Base64-wrapped links.
 * Links go through XrayCore.convertLinks, and uniqueNames then makes every server name distinct.
 * parseUserInfo and decodeTitle turn the headers into the remaining Subscription fields.
 */
package com.zalvelor.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Загрузка подписки и разбор её в список серверов. */
object SubscriptionLoader {

    /**
     * Сначала шлём собственный User-Agent, при неудаче — v2rayNG как fallback.
     */
    private const val OWN_AGENT = "ZalveLorPlus/0.19.0"
    private const val FALLBACK_AGENT = "v2rayNG/2.3.14"

    fun load(context: Context, rawUrl: String): Subscription {
        val url = rawUrl.trim()
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw SubscriptionException("Ссылка должна начинаться с https://")
        }
        var lastError: Exception? = null
        // Any exception moves on to the next agent, including a non-2xx status or a body with no
        // usable servers, and the first success returns at once.
        for (agent in listOf(OWN_AGENT, FALLBACK_AGENT)) {
            try {
                return fetch(context, url, agent)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Rethrows the failure from the last agent tried.
        throw lastError ?: SubscriptionException("Не удалось загрузить подписку")
    }

    private fun fetch(context: Context, url: String, userAgent: String): Subscription {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", userAgent)
            // Device identification headers.
            connection.setRequestProperty("x-hwid", deviceId(context))
            connection.setRequestProperty("x-device-os", "Android")
            connection.setRequestProperty("x-ver-os", Build.VERSION.RELEASE)
            connection.setRequestProperty("x-device-model", Build.MODEL)

            val status = connection.responseCode
            if (status !in 200..299) {
                throw SubscriptionException("Сервер подписки ответил кодом $status")
            }
            // The body is read as one string, and the reader is closed before parsing.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val servers = uniqueNames(parseServers(body))
            if (servers.isEmpty()) {
                throw SubscriptionException("В подписке нет поддерживаемых серверов")
            }

            // parseUserInfo gives an empty map when the header is missing, so used traffic is null
            // only if neither key is present. For example, upload=1024 and download=2048 gives
            // 3072.
            val info = parseUserInfo(connection.getHeaderField("subscription-userinfo"))
            return Subscription(
                url,
                decodeTitle(connection.getHeaderField("profile-title")),
                if (info.containsKey("upload") || info.containsKey("download"))
                    (info["upload"] ?: 0L) + (info["download"] ?: 0L) else null,
                info["total"]?.takeIf { it > 0 },
                info["expire"]?.takeIf { it > 0 },
                connection.getHeaderField("profile-update-interval")
                    ?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 12,
                System.currentTimeMillis(),
                servers,
            )
        } finally {
            // Runs on both the return and any throw, so each attempt releases its connection.
            connection.disconnect()
        }
    }

    private fun parseServers(body: String): List<Server> {
        val trimmed = body.trim()
        // JSON format: an array of xray configs or a single config.
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            return parseJsonConfigs(trimmed)
        }
        // A body that already contains "://" is treated as share links. Otherwise it must
        // Base64-decode into text with links, or the format is rejected.
        val plain = if (trimmed.contains("://")) trimmed else decodeBase64(trimmed)
            ?: throw SubscriptionException("Неизвестный формат подписки")
        val outbounds = XrayCore.convertLinks(plain)
        return (0 until outbounds.length()).map { i ->
            val outbound = outbounds.getJSONObject(i)
            // The name is the converter's tag, or else the 1-based position.
            val name = outbound.optString("tag").ifBlank { "Сервер ${i + 1}" }
            Server(name, outbound.toString())
        }
    }

    /** Берёт первый прокси-outbound из каждого JSON-конфига подписки. */
    private fun parseJsonConfigs(text: String): List<Server> {
        val array = if (text.startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
        val proxyProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "wireguard")
        // Entries that are not objects, lack outbounds or have no proxy-protocol outbound are
        // dropped. Fallback names still use the original index, so "Сервер 1" may be followed by
        // "Сервер 3".
        return (0 until array.length()).mapNotNull { i ->
            val root = array.optJSONObject(i) ?: return@mapNotNull null
            val outbounds = root.optJSONArray("outbounds") ?: return@mapNotNull null
            val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
                .firstOrNull { it.optString("protocol") in proxyProtocols }
                ?: return@mapNotNull null
            Server(
                root.optString("remarks").ifBlank { "Сервер ${i + 1}" },
                proxy.toString(),
            )
        }
    }

    /** Стабильный идентификатор устройства. */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String {
        // A missing ANDROID_ID hashes the prefix alone, so the value stays stable but is the same
        // on every such device.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest("zalvelor:$raw".toByteArray())
        // Keeps the first 16 of the 32 digest bytes, giving 32 lowercase hex characters.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /** Делаем имена серверов уникальными. */
    private fun uniqueNames(servers: List<Server>): List<Server> {
        val counts = HashMap<String, Int>()
        return servers.map { server ->
            var n = counts.merge(server.name, 1) { a, b -> a + b }!!
            // A number whose name the list already holds ("NL", "NL", "NL (2)") is skipped.
            while (n > 1 && servers.any { it.name == "${server.name} ($n)" }) {
                n = counts.merge(server.name, 1) { a, b -> a + b }!!
            }
            if (n == 1) server else server.copy(name = "${server.name} ($n)")
        }
    }

    private fun decodeBase64(text: String): String? {
        // Whitespace is stripped so that line-wrapped bodies decode as one string.
        val cleaned = text.replace("\\s".toRegex(), "")
        return runCatching {
            // Decode errors give null, and the decoded text is kept only if it contains "://".
            String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()?.takeIf { it.contains("://") }
    }

    private fun parseUserInfo(header: String?): Map<String, Long> = (header ?: "")
        .split(";")
        .mapNotNull { part ->
            val pair = part.split("=", limit = 2)
            // Values are parsed as Double and then truncated, so "1.5e3" becomes 1500. Parts
            // without "=" or without a number are dropped, keys are lowercased, and a repeated key
            // keeps its last value.
            pair.getOrNull(1)?.trim()?.toDoubleOrNull()?.toLong()?.let { value ->
                pair[0].trim().lowercase() to value
            }
        }
        .toMap()

    /** profile-title: обычный текст или "base64:...". */
    private fun decodeTitle(header: String?): String? {
        val value = header?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (!value.startsWith("base64:")) return value
        return runCatching {
            // A value that fails to decode gives a null title, not the raw header.
            String(Base64.decode(value.removePrefix("base64:"), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()
    }
}
