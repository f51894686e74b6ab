/*
 * Checks that a Subscription saved by Storage reads back equal, that a stored entry whose server
 * lacks its outbound loads as null, and how a Server's name and outbound JSON become its title and
 * transport label.
 */
package com.zalvelor.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageAndServerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun subscriptionRoundTripKeepsNullsAndDropsBrokenEntries() {
        val storage = Storage(context)
        val sub = Subscription(
            "https://s.example/a", null, 5L, null, 1_900_000_000L, 6, 42L,
            listOf(Server("🇩🇪 Germany", """{"protocol":"vless"}""")),
        )
        storage.saveSubscription(sub)
        // A new Storage must read from the preferences, so equality means every field, the nulls
        // included, survived the JSON round trip.
        assertEquals(sub, Storage(context).loadSubscription())
        context.getSharedPreferences("zalvelor", 0).edit()
            .putString("subscription", """{"url":"x","servers":[{"name":"no outbound"}]}""").apply()
        assertNull(storage.loadSubscription())
    }

    @Test
    fun titleSplitsTheFlagAndTransportLabelReadsTheOutbound() {
        // A flag followed by " - " loses the dash, a lone flag also serves as the title, and a
        // name with no flag gets a null flag.
        assertEquals(ServerTitle("🇩🇪", "Germany"), Server("🇩🇪 - Germany", "").title())
        assertEquals(ServerTitle("🇩🇪", "🇩🇪"), Server("🇩🇪", "").title())
        assertEquals(ServerTitle(null, "Plain"), Server("Plain", "").title())
        val outbound = """{"protocol":"vless","streamSettings":{"network":"tcp","security":"reality"}}"""
        // Parts are joined with " · " in upper case; the trojan case shows that a missing network
        // and a security of none add nothing, and text that is not JSON gives an empty label.
        assertEquals("VLESS · TCP · REALITY", Server("a", outbound).transportLabel())
        assertEquals("TROJAN", Server("b", """{"protocol":"trojan","streamSettings":{"security":"none"}}""").transportLabel())
        assertEquals("", Server("c", "not json").transportLabel())
    }
}
