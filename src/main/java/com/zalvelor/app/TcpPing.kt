package com.zalvelor.app

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Layer-4 latency probe: TCP-connect handshake time to a server's address:port.
 *
 * A raw TCP connect measures only "is the port reachable + how far away".
 * [measure] returns null when the socket is refused or the connect times out.
 */
object TcpPing {

    private const val CONNECT_TIMEOUT_MS = 3_000
    /**
     * This spans name resolution plus the 3 s connect.
     */
    private const val TOTAL_TIMEOUT_MS   = 6_000L

    /** Bounded parallelism: at most 16 probes run at once. */
    private val dispatcher = Dispatchers.IO.limitedParallelism(16)

    /**
     * Probes every server in parallel; `onResult` fires as each probe completes.
     * `ms` is the TCP handshake time, or null when the port refused/timed out.
     */
    suspend fun measureAll(
        servers: List<Server>,
        onResult: (Server, Long?) -> Unit
    ) = coroutineScope {
        for (s in servers) {
            // Results arrive in completion order, not list order. A throwing onResult cancels the
            // remaining probes.
            launch { onResult(s, measure(s)) }
        }
    }

    /** TCP-connect handshake ms for one server, or null when unreachable. */
    internal suspend fun measure(server: Server): Long? = withContext(dispatcher) {
        val (host, port) = endpoint(server) ?: return@withContext null
        withTimeoutOrNull(TOTAL_TIMEOUT_MS) {
            // runInterruptible lets the timeout interrupt a blocked lookup or connect; on expiry
            // the result is null.
            runInterruptible { connectMillis(host, port) }
        }
    }

    /** Blocking variant of [measure], without the overall timeout. */
    fun measureBlocking(server: Server): Long? {
        val (host, port) = endpoint(server) ?: return null
        return connectMillis(host, port)
    }

    /** Resolve host:port, connect (timing the handshake), close. null on failure. */
    internal fun connectMillis(host: String, port: Int): Long? = runCatching {
        // Resolving before the clock starts keeps DNS lookup time out of the measured handshake.
        val ip = InetAddress.getByName(host)
        Socket().use { s ->
            val t0 = System.nanoTime()
            s.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            // Integer division truncates, so 2_999_999 ns reports 2 ms.
            (System.nanoTime() - t0) / 1_000_000L
        }
    }.getOrNull()

    /** Pull the entry-node (settings.address, settings.port) out of the node's outbound JSON. */
    internal fun endpoint(server: Server): Pair<String, Int>? = runCatching {
        val settings = JSONObject(server.outbound).getJSONObject("settings")
        val entry = when {
            settings.has("address")  -> settings
            // Only the first vnext or servers entry is probed. A missing key throws and yields
            // null.
            settings.has("vnext")    -> settings.getJSONArray("vnext").getJSONObject(0)
            else                     -> settings.getJSONArray("servers").getJSONObject(0)
        }
        entry.getString("address") to entry.getInt("port")
    }.getOrNull()
}
