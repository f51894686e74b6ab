package com.zalvelor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zalvelor.stubs.xray.CoreLibrary
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class VpnTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = startStubs()

    // The state is shared across tests in the JVM.
    @After fun tearDown() = run(ZalveLorService.stopIntent(appContext))

    /** Runs a service start that Robolectric only records. */
    private fun run(intent: Intent) {
        Robolectric.buildService(ZalveLorService::class.java, intent).create().startCommand(0, 1)
    }

    private fun settled(): VpnState {
        compose.waitUntil(15_000) { ZalveLorService.state.value !is VpnState.Connecting }
        return ZalveLorService.state.value
    }

    /** Taps the owl, gives the VPN consent if asked, and runs the service start it sent. */
    private fun tapOwl(scenario: ActivityScenario<MainActivity>, owl: String) {
        compose.onNodeWithContentDescription(owl).performClick()
        scenario.onActivity { a ->
            generateSequence { shadowOf(a).nextStartedActivityForResult }
                .forEach { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null) }
        }
        run(checkNotNull(shadowOf(appContext as Application).nextStartedService))
    }

    private val catchAll = """{"type":"field","network":"tcp,udp","outboundTag":"proxy"}"""

    @Test
    fun owlConnectsThroughTheSelectedServerAndDisconnects() {
        val server = storeSubscription().servers.first()
        val scenario = launchMain()
        compose.waitForText("Отключено")
        tapOwl(scenario, "Подключить VPN")
        assertTrue(settled() is VpnState.Connected)
        compose.waitForText("Защищено")
        compose.waitForText("Germany · 00:00:")
        val proxy = JSONObject(CoreLibrary.lastConfig!!).getJSONArray("outbounds").getJSONObject(0)
        assertEquals(JSONObject(server.outbound).put("tag", "proxy").toString(), proxy.toString())

        tapOwl(scenario, "Отключить VPN")
        compose.waitForText("Отключено")
        assertEquals(VpnState.Disconnected, ZalveLorService.state.value)
    }

    @Test
    fun configHoldsTheRulesOfEachRoutingMode() {
        storeSubscription()
        val storage = Storage(appContext)
        fun rules(mode: RoutingMode): JSONArray? {
            storage.routingMode = mode
            run(Intent(appContext, ZalveLorService::class.java))
            if (settled() !is VpnState.Connected) return null
            return JSONObject(CoreLibrary.lastConfig!!).getJSONObject("routing").getJSONArray("rules")
        }
        assertEquals("[$catchAll]", rules(RoutingMode.ALL).toString())

        RoutingLists.update(appContext)
        storage.directSites = "Example.org"
        val ru = rules(RoutingMode.RUSSIA_DIRECT)!!
        assertEquals(
            """{"type":"field","domain":["domain:ru","domain:xn--p1ai","domain:su","domain:example.org"],""" +
                """"outboundTag":"direct"}""",
            ru.getJSONObject(0).toString(),
        )
        val ips = ru.getJSONObject(1)
        assertEquals("direct", ips.getString("outboundTag"))
        assertEquals(5120, ips.getJSONArray("ip").length())
        assertEquals("10.0.0.0/24", ips.getJSONArray("ip").getString(0))
        assertEquals(catchAll, ru.getJSONObject(2).toString())

        assertNull(rules(RoutingMode.SELECTED_APPS))
        assertEquals(VpnState.Failed("Не выбраны приложения для VPN"), ZalveLorService.state.value)
        storage.vpnApps = setOf("org.example.browser")
        assertEquals("[$catchAll]", rules(RoutingMode.SELECTED_APPS).toString())
    }

    @Test
    fun startWithNoSelectedServerFailsOnScreen() {
        storeSubscription()
        Storage(appContext).selectedServer = null
        val scenario = launchMain()
        tapOwl(scenario, "Подключить VPN")
        assertEquals(VpnState.Failed("Сервер не выбран"), settled())
        compose.waitForText("Ошибка подключения")
        compose.waitForText("Сервер не выбран")
    }

    @Test
    fun convertsLinksOfEachSchemeAndSkipsABrokenOne() {
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val vmess = """{"v":"2","ps":"NL","add":"nl.example.com","port":"8443","id":"u-1","net":"ws","tls":"tls"}"""
        val out = XrayCore.convertLinks(
            """
            vless://u-0@de.example.com:443?type=tcp&security=reality&pbk=k#DE%20one
            vmess://${b64(vmess)}
            vless://broken-line
            trojan://secret@fi.example.com:2083?type=grpc&serviceName=t#FI
            ss://${b64("aes-128-gcm:pw")}@us.example.com:8388#US
            """.trimIndent(),
        )
        val got = List(out.length()) { out.getJSONObject(it) }.map { o ->
            val s = Server(o.getString("tag"), o.toString())
            listOf(o.getString("protocol"), TcpPing.endpoint(s), s.transportLabel(), s.name)
        }
        assertEquals(
            listOf(
                listOf("vless", "de.example.com" to 443, "VLESS · TCP · REALITY", "DE one"),
                listOf("vmess", "nl.example.com" to 8443, "VMESS · WS · TLS", "NL"),
                listOf("trojan", "fi.example.com" to 2083, "TROJAN · GRPC · TLS", "FI"),
                listOf("shadowsocks", "us.example.com" to 8388, "SHADOWSOCKS · TCP", "US"),
            ),
            got,
        )
    }
}
