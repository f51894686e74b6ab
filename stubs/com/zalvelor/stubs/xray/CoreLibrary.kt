// Stand-in for the native Xray core library (no registry serves it). Link conversion is real;
// running is a plain stand-in: the config is checked and kept, no tunnel is served.
package com.zalvelor.stubs.xray

import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * convertLinks trims each line, skips blank ones, and drops any line whose conversion throws, so
 * one bad link never spoils the others and bad input yields "[]". convert picks the parser by
 * scheme: parse handles URL-shaped links, vmess handles base64 JSON, and ss links in the legacy
 * form are first re-encoded into the URL shape. Every outbound is then assembled from vnext or
 * servers together with stream. run reads no state but the config text, ignores tunFd, and sets
 * lastConfig only when the config is JSON with at least one outbound.
 */
object CoreLibrary {
    /** The config of the last successful [run]; tests read it. */
    @Volatile var lastConfig: String? = null
        private set

    /** vless://, vmess://, trojan://, ss:// links, one per line -> JSON array of outbounds. */
    fun convertLinks(text: String): String {
        val result = JSONArray()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            runCatching { convert(line) }.getOrNull()?.let { result.put(it) }
        }
        return result.toString()
    }

    /** Throws with a message when the config is not JSON or has no outbounds. */
    fun run(config: String, tunFd: Int) {
        val root = runCatching { JSONObject(config) }
            .getOrElse { throw IllegalArgumentException("Ядро: конфигурация не является JSON") }
        if ((root.optJSONArray("outbounds")?.length() ?: 0) == 0) {
            throw IllegalArgumentException("Ядро: в конфигурации нет outbounds")
        }
        lastConfig = config
    }

    /** Nothing runs, so there is nothing to stop. */
    fun stop() {}

    private class Link(
        val user: String,
        val host: String,
        val port: Int,
        val query: Map<String, String>,
        val name: String,
    )

    private fun convert(line: String): JSONObject {
        val scheme = line.substringBefore("://").lowercase()
        return when (scheme) {
            "vmess" -> vmess(JSONObject(base64(line.substringAfter("://").substringBefore('#'))))
            "vless" -> parse(line).let { l ->
                outbound("vless", l.name, vnext(l, JSONObject()
                    .put("id", l.user)
                    .put("encryption", l.query["encryption"] ?: "none")
                    .putOpt("flow", l.query["flow"])),
                    stream(l.query["type"] ?: "tcp", l.query["security"] ?: "none", l.query))
            }
            "trojan" -> parse(line).let { l ->
                outbound("trojan", l.name, servers(l, JSONObject().put("password", l.user)),
                    stream(l.query["type"] ?: "tcp", l.query["security"] ?: "tls", l.query))
            }
            "ss" -> {
                // The legacy form base64-encodes the whole "method:password@host:port".
                val body = line.substringAfter("://")
                val main = body.substringBefore('#').substringBefore('?')
                val l = parse(if ('@' in main) line else "ss://" + base64(main.trimEnd('/')) + body.substring(main.length))
                val info = if (':' in l.user) l.user else base64(l.user)
                outbound("shadowsocks", l.name, servers(l, JSONObject()
                    .put("method", info.substringBefore(':'))
                    .put("password", info.substringAfter(':'))),
                    stream("tcp", "none", emptyMap()))
            }
            else -> throw IllegalArgumentException("unknown scheme")
        }
    }

    /** vmess:// carries base64 JSON: v, ps, add, port, id, aid, scy, net, type, host, path, tls, sni. */
    private fun vmess(j: JSONObject): JSONObject {
        val q = mapOf(
            "sni" to j.optString("sni"), "host" to j.optString("host"), "path" to j.optString("path"),
            "serviceName" to j.optString("path"), "fp" to j.optString("fp"), "headerType" to j.optString("type"),
        ).filterValues { it.isNotEmpty() }
        val l = Link(j.getString("id"), j.getString("add"), j.get("port").toString().toInt(), q, j.optString("ps"))
        require(l.host.isNotEmpty() && l.port in 1..65535)
        return outbound("vmess", l.name, vnext(l, JSONObject()
            .put("id", l.user)
            .put("alterId", j.optString("aid").toIntOrNull() ?: 0)
            .put("security", j.optString("scy").ifEmpty { "auto" })),
            stream(j.optString("net").ifEmpty { "tcp" }, if (j.optString("tls") == "tls") "tls" else "none", q))
    }

    /** scheme://user@host:port?query#name, fragment and query parts URL-decoded. */
    private fun parse(line: String): Link {
        var rest = line.substringAfter("://")
        val name = decode(rest.substringAfter('#', ""))
        rest = rest.substringBefore('#')
        val query = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            .filterValues { it.isNotEmpty() }
        rest = rest.substringBefore('?').trimEnd('/')
        val user = decode(rest.substringBeforeLast('@', ""))
        val hostPort = rest.substringAfterLast('@')
        val host = if (hostPort.startsWith("[")) hostPort.substring(1).substringBefore(']')
            else hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':').toInt()
        require(user.isNotEmpty() && host.isNotEmpty() && port in 1..65535)
        return Link(user, host, port, query, name)
    }

    private fun outbound(protocol: String, name: String, settings: JSONObject, stream: JSONObject) =
        JSONObject()
            .put("protocol", protocol)
            .put("settings", settings)
            .put("streamSettings", stream)
            .putOpt("tag", name.ifEmpty { null })

    private fun vnext(l: Link, user: JSONObject) = JSONObject().put("vnext", JSONArray().put(
        JSONObject().put("address", l.host).put("port", l.port).put("users", JSONArray().put(user)),
    ))

    private fun servers(l: Link, server: JSONObject) = JSONObject().put("servers", JSONArray().put(
        server.put("address", l.host).put("port", l.port),
    ))

    private fun stream(network: String, security: String, q: Map<String, String>): JSONObject {
        val s = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> s.put("tlsSettings", JSONObject()
                .putOpt("serverName", q["sni"]).putOpt("fingerprint", q["fp"]))
            "reality" -> s.put("realitySettings", JSONObject()
                .putOpt("serverName", q["sni"]).putOpt("fingerprint", q["fp"])
                .putOpt("publicKey", q["pbk"]).putOpt("shortId", q["sid"]).putOpt("spiderX", q["spx"]))
        }
        when (network) {
            "ws", "httpupgrade", "xhttp" -> s.put("${network}Settings", JSONObject()
                .putOpt("path", q["path"]).putOpt("host", q["host"]))
            "grpc" -> s.put("grpcSettings", JSONObject().putOpt("serviceName", q["serviceName"]))
        }
        return s
    }

    /** '+' stays '+' (base64 user info); a broken escape leaves the text as it is. */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /** Standard or URL-safe base64, with or without padding. */
    private fun base64(s: String): String {
        val clean = s.replace(Regex("\\s"), "").replace('-', '+').replace('_', '/').trimEnd('=')
        return String(Base64.getDecoder().decode(clean + "=".repeat((4 - clean.length % 4) % 4)), Charsets.UTF_8)
    }
}
