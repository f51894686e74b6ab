/*
 * Runs ZalveLorService the way the owl button and the system would, and reads the outcome from
 * ZalveLorService.state, from the config the core received (CoreLibrary.lastConfig) and from the
 * tunnel calls TunnelShadow records. tapOwl clicks, grants every activity started for result, then
 * runs the service start that was recorded. The tests cover connecting and disconnecting, the
 * rules and app lists of each RoutingMode, and a saved server name that is no longer listed.
 */
package com.zalvelor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.content.pm.PackageInfoBuilder
import com.zalvelor.stubs.xray.CoreLibrary
import java.io.File
import java.net.InetAddress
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class VpnTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = startStubs()

    // The state is shared across tests in the JVM.
    @After fun tearDown() = run(ZalveLorService.stopIntent(appContext))

    /** Runs a service start that Robolectric only records. */
    private fun run(intent: Intent) {
        // create() and then startCommand call onCreate and onStartCommand directly on a new
        // service instance.
        Robolectric.buildService(ZalveLorService::class.java, intent).create().startCommand(0, 1)
    }

    private fun settled(): VpnState {
        // Only Connecting is waited out; any other state, Failed included, is returned.
        compose.waitUntil(15_000) { ZalveLorService.state.value !is VpnState.Connecting }
        return ZalveLorService.state.value
    }

    /** Taps the owl, gives the VPN consent if asked, and runs the service start it sent. */
    private fun tapOwl(scenario: ActivityScenario<MainActivity>, owl: String) {
        compose.onNodeWithContentDescription(owl).performClick()
        // Every request for a result, such as the VPN consent, is answered with RESULT_OK.
        scenario.onActivity { a ->
            generateSequence { shadowOf(a).nextStartedActivityForResult }
                .forEach { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null) }
        }
        // checkNotNull fails the test when the tap started no service.
        run(checkNotNull(shadowOf(appContext as Application).nextStartedService))
    }

    /**
     * Ends the rules in every mode tested here: all TCP and UDP not matched earlier goes to the
     * proxy outbound.
     */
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
        // The first outbound is the server's own outbound JSON with only a tag of proxy added.
        assertEquals(JSONObject(server.outbound).put("tag", "proxy").toString(), proxy.toString())

        tapOwl(scenario, "Отключить VPN")
        compose.waitForText("Отключено")
        assertEquals(VpnState.Disconnected, ZalveLorService.state.value)
    }

    @Test
    @Config(shadows = [TunnelShadow::class])
    fun configAndTunnelHoldTheRulesOfEachRoutingMode() {
        // Cleared so the service goes through VpnService.Builder, whose calls TunnelShadow
        // records.
        System.clearProperty("zalvelor.tun")
        storeSubscription()
        val storage = Storage(appContext)
        storage.directSites = "Example.org"
        storage.bypassApps = setOf("org.example.bank")
        // Sets the mode, empties the two app sets and starts the service; null means the start did
        // not reach Connected. routes is never emptied, so it gathers across calls.
        fun rules(mode: RoutingMode): JSONArray? {
            storage.routingMode = mode
            TunnelShadow.allowed.clear()
            TunnelShadow.excluded.clear()
            run(Intent(appContext, ZalveLorService::class.java))
            if (settled() !is VpnState.Connected) return null
            return JSONObject(CoreLibrary.lastConfig!!).getJSONObject("routing").getJSONArray("rules")
        }
        val site = """{"type":"field","domain":["domain:example.org"],"outboundTag":"direct"}"""
        // The direct site is lowercased into a domain rule ahead of the catch-all.
        assertEquals("[$site,$catchAll]", rules(RoutingMode.ALL).toString())
        // Besides bypassApps, the app's own package is kept out of the tunnel.
        assertEquals(setOf(appContext.packageName, "org.example.bank"), TunnelShadow.excluded)
        assertEquals(setOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), TunnelShadow.routes)

        // Before RoutingLists.update, the second rule sends geoip:ru direct.
        val fallback = rules(RoutingMode.RUSSIA_DIRECT)!!.getJSONObject(1).toString()
        assertEquals("""{"type":"field","ip":["geoip:ru"],"outboundTag":"direct"}""", fallback)
        RoutingLists.update(appContext)
        val ru = rules(RoutingMode.RUSSIA_DIRECT)!!
        // After the update the list's domains come first and the user's site is added to the same
        // rule; the IP rule follows, and the list's apps join the excluded set.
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
        assertEquals(
            setOf(appContext.packageName, "ru.example.bank", "ru.example.maps", "org.example.bank"),
            TunnelShadow.excluded,
        )

        storage.vpnApps = setOf("org.example.browser")
        // The only app in vpnApps is not installed, so there is nothing to allow and the start
        // fails.
        assertNull(rules(RoutingMode.SELECTED_APPS))
        assertEquals(VpnState.Failed("Не выбраны приложения для VPN"), ZalveLorService.state.value)
        shadowOf(appContext.packageManager)
            .installPackage(PackageInfoBuilder.newBuilder().setPackageName("org.example.browser").build())
        assertEquals("[$site,$catchAll]", rules(RoutingMode.SELECTED_APPS).toString())
        // With allowed apps set, the app's own package is not excluded, because VpnService.Builder
        // does not accept allowed and disallowed apps together.
        assertEquals(setOf("org.example.browser") to emptySet<String>(), TunnelShadow.allowed to TunnelShadow.excluded)
    }

    @Test
    fun startWithASavedNameNoLongerListedUsesTheServerOnScreen() {
        val server = storeSubscription().servers.first()
        // A name that is not in the stored list.
        Storage(appContext).selectedServer = "Gone"
        val scenario = launchMain()
        tapOwl(scenario, "Подключить VPN")
        assertTrue(settled() is VpnState.Connected)
        compose.waitForText("Germany · 00:00:")
        val proxy = JSONObject(CoreLibrary.lastConfig!!).getJSONArray("outbounds").getJSONObject(0)
        // The service then uses the first server, the one shown on screen.
        assertEquals(JSONObject(server.outbound).put("tag", "proxy").toString(), proxy.toString())
    }
}

/** The device's tunnel for a test: keeps the apps that the service lets in or keeps out, and its routes. */
@Implements(VpnService.Builder::class)
class TunnelShadow {
    /**
     * Each call returns the real builder so that the service's chained calls carry on.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(name: String): VpnService.Builder = builder.also { allowed += name }

    @Implementation
    fun addDisallowedApplication(name: String): VpnService.Builder = builder.also { excluded += name }

    /**
     * hostAddress writes IPv6 without compression, which is why the test expects
     * 0:0:0:0:0:0:0:0/0.
     */
    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "${address.hostAddress}/$prefixLength" }

    /**
     * A temporary file gives the service a real descriptor without a device tunnel.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // These sets are static, so they outlive each service instance and the test can read them
        // afterwards.
        val allowed = mutableSetOf<String>()
        val excluded = mutableSetOf<String>()
        val routes = mutableSetOf<String>()
    }
}
