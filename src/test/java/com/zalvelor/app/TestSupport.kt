/*
 * Helpers the tests share: starting the stub servers, launching MainActivity, storing a loaded
 * subscription, finding and clicking Compose nodes by a substring of their text, and serving a
 * fixed body over local HTTP.
 */
package com.zalvelor.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.zalvelor.stubs.StubServers
import java.net.InetSocketAddress

// Shared by the tests: the stub servers on (which points the app at them), the device's tunnel
// stand-in, and the ways in that a person takes.

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun startStubs() {
    StubServers.start()
    // VpnTest clears this property in the one test that records the tunnel through TunnelShadow.
    System.setProperty("zalvelor.tun", "stub")
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Stores the stub's subscription at [path] with its first server selected, as an import leaves it. */
fun storeSubscription(path: String = "/sub/base64"): Subscription {
    // The URL points at the stub servers, which startStubs starts.
    val sub = SubscriptionLoader.load(appContext, StubServers.baseUrl + path)
    // first() throws if the loaded subscription has no servers.
    Storage(appContext).apply { saveSubscription(sub); selectedServer = sub.servers.first().name }
    return sub
}

/**
 * Polls the semantics tree until some node's text contains text; waitUntil throws once the time
 * runs out.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) {
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * onNodeWithText expects exactly one match, so a substring found in several nodes fails the click.
 */
fun ComposeTestRule.click(text: String) = onNodeWithText(text, substring = true).performClick()

/** From the welcome screen through the import screen with the stub's link at [path]. */
fun ComposeTestRule.importSubscription(path: String) {
    click("У меня есть подписка")
    onNode(hasSetTextAction()).performTextInput(StubServers.baseUrl + path)
    click("Добавить")
}

/** A server of the test's own that answers every request with 200 and [body]; returns its address. */
fun serve(body: String): String {
    // Port 0 lets the system pick a free port, which is read back at the end.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") { exchange ->
        val bytes = body.toByteArray()
        // The length sent is the byte count of the UTF-8 encoding, which differs from body.length
        // for non-ASCII text.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    http.start()
    return "http://127.0.0.1:${http.address.port}"
}
