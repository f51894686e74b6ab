package com.zalvelor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** VPN-сервис: туннель устройства и ядро Xray с выбранным сервером. */
class ZalveLorService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var job: Job? = null
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            mutableState.value = VpnState.Disconnected
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notification())
        // A start while connected (another server selected) replaces the running connection.
        job?.cancel()
        mutableState.value = VpnState.Connecting
        job = scope.launch {
            synchronized(lock) {
                if (!isActive) return@launch
                disconnect()
                val result = try {
                    connect()
                    VpnState.Connected(System.currentTimeMillis())
                } catch (e: Exception) {
                    disconnect()
                    VpnState.Failed(e.message ?: "Не удалось подключиться")
                }
                // A stop or a newer start came meanwhile: it decides the state.
                if (!isActive) {
                    disconnect()
                    return@launch
                }
                mutableState.value = result
                if (result is VpnState.Failed) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        shutdown()
        mutableState.value = VpnState.Disconnected
        super.onRevoke()
    }

    override fun onDestroy() {
        shutdown()
        // A failed start stops the service itself; its message stays on screen.
        mutableState.update { if (it is VpnState.Failed) it else VpnState.Disconnected }
        scope.cancel()
        super.onDestroy()
    }

    private fun shutdown() {
        job?.cancel()
        synchronized(lock) { disconnect() }
    }

    private fun disconnect() {
        XrayCore.stop()
        tunnel?.close()
        tunnel = null
    }

    private fun connect() {
        val storage = Storage(this)
        val subscription = storage.loadSubscription() ?: throw IllegalStateException("Подписка не загружена")
        // The server the main screen shows: the saved choice, else the first one.
        val server = subscription.servers.firstOrNull { it.name == storage.selectedServer }
            ?: subscription.servers.firstOrNull() ?: throw IllegalStateException("Сервер не выбран")
        val builder = Builder()
            .setSession(server.name)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // IPv6 goes into the tunnel too, else it would leave past the VPN.
            .addAddress(InetAddress.getByName("fd00:172:19::1"), 126)
            .addRoute(InetAddress.getByName("::"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        val rules = JSONArray()
        // The sites that bypass the VPN go direct in every mode.
        var domains = storage.directSites.split(Regex("[\\s,]+")).filter { it.isNotBlank() }
            .map { if (':' in it) it else "domain:${it.lowercase()}" }
        var ips = emptyList<String>()
        // Apps through the tunnel (empty: all) and apps kept out of it; this app's own traffic
        // (the core's connections) stays out.
        var allowed = emptySet<String>()
        var excluded = setOf(packageName)
        when (storage.routingMode) {
            RoutingMode.ALL -> excluded = excluded + storage.bypassApps
            RoutingMode.RUSSIA_DIRECT -> {
                // Without a downloaded list the core's own Russian data is used.
                val lists = RoutingLists.load(this)
                domains = (lists?.domains ?: listOf("domain:ru", "domain:su", "domain:xn--p1ai")) + domains
                ips = lists?.ips ?: listOf("geoip:ru")
                excluded = excluded + lists?.apps.orEmpty() + storage.bypassApps
            }
            RoutingMode.SELECTED_APPS -> {
                // Only installed apps: with none of them, the tunnel would take every app.
                allowed = storage.vpnApps.filterTo(HashSet()) {
                    runCatching { packageManager.getApplicationInfo(it, 0) }.isSuccess
                }
                if (allowed.isEmpty()) throw IllegalStateException("Не выбраны приложения для VPN")
                excluded = emptySet()
            }
        }
        if (domains.isNotEmpty()) rules.put(rule("domain", domains, "direct"))
        if (ips.isNotEmpty()) rules.put(rule("ip", ips, "direct"))
        rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", SOCKS_PORT)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("udp", true))
                .put("sniffing", JSONObject().put("enabled", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic")))))
            .put("outbounds", JSONArray()
                .put(JSONObject(server.outbound).put("tag", "proxy"))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
        // Device stand-in: with the system property zalvelor.tun=stub (tests; no device gives a
        // tunnel there) the core runs with no tunnel, fd -1.
        tunnel = if (System.getProperty("zalvelor.tun") == "stub") null else establish(builder, allowed, excluded)
        XrayCore.start(config.toString(), tunnel?.fd ?: -1)
    }

    private fun establish(builder: Builder, allowed: Set<String>, excluded: Set<String>): ParcelFileDescriptor =
        runCatching {
            allowed.forEach { ignoreUnknown { builder.addAllowedApplication(it) } }
            excluded.forEach { ignoreUnknown { builder.addDisallowedApplication(it) } }
            builder.establish()
        }.getOrNull() ?: throw IllegalStateException("Не удалось создать VPN-туннель")

    /** An app that is not installed is skipped. */
    private inline fun ignoreUnknown(block: () -> Unit) {
        try {
            block()
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }

    private fun rule(kind: String, values: List<String>, outbound: String) = JSONObject()
        .put("type", "field")
        .put(kind, JSONArray(values))
        .put("outboundTag", outbound)

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val openApp = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle("ZalveLor Plus")
            .setContentText("VPN включён")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_STOP = "com.zalvelor.app.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 3001
        private const val SOCKS_PORT = 10808

        private val mutableState = MutableStateFlow<VpnState>(VpnState.Disconnected)
        val state: StateFlow<VpnState> = mutableState.asStateFlow()

        fun stopIntent(context: Context): Intent =
            Intent(context, ZalveLorService::class.java).setAction(ACTION_STOP)
    }
}
