package com.zalvelor.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = startStubs()

    @Test
    fun importsLinksListsServersKeepsTheChoiceAndPings() {
        val scenario = launchMain()
        compose.importSubscription("/sub/base64")
        compose.waitForText("Germany")
        compose.onNodeWithText("Тестовая подписка").assertExists()
        compose.onNodeWithText("🇳🇱").assertExists()
        compose.onNodeWithText("VLESS · TCP · REALITY").assertExists()
        compose.onNodeWithText("VMESS · WS · TLS").assertExists()
        compose.onNodeWithText("TROJAN · GRPC · TLS").assertExists()
        compose.onNodeWithText("3.0 ГБ из 10.0 ГБ").assertExists()
        val storage = Storage(appContext)
        assertEquals("🇩🇪 Germany", storage.selectedServer)

        compose.click("Netherlands")
        assertEquals("🇳🇱 Netherlands", storage.selectedServer)
        scenario.recreate()
        compose.waitForText("Netherlands")
        assertEquals("🇳🇱 Netherlands", Storage(appContext).selectedServer)

        compose.click("Пинг")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(" мс", substring = true)).fetchSemanticsNodes().size == 2 &&
                compose.onAllNodes(hasText("нет ответа")).fetchSemanticsNodes().size == 1
        }
    }

    @Test
    fun importsJsonConfigs() {
        launchMain()
        compose.importSubscription("/sub/json")
        compose.waitForText("Finland")
        compose.onNodeWithText("Test subscription").assertExists()
        compose.onNodeWithText("TROJAN · GRPC · TLS").assertExists()
    }

    @Test
    fun repeatedServerNamesAreMadeUnique() {
        val body = listOf("NL", "NL", "NL (2)").joinToString(",", "[", "]") {
            """{"remarks":"$it","outbounds":[{"protocol":"vless"}]}"""
        }
        val names = SubscriptionLoader.load(appContext, serve(body)).servers.map { it.name }
        assertEquals(listOf("NL", "NL (3)", "NL (2)"), names)
    }

    @Test
    fun staleSubscriptionReloadsAtStart() {
        Storage(appContext).saveSubscription(
            Subscription(storeSubscription("/sub/plain").url, "Old", null, null, null, 1, 0L, listOf(Server("Old one", "{}"))),
        )
        launchMain()
        compose.waitForText("Finland")
        compose.onNodeWithText("Old one").assertDoesNotExist()
    }

    @Test
    fun pastesFromTheClipboardAndRefusesABadLink() {
        appContext.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", " ftp://example.org/sub "))
        launchMain()
        compose.click("У меня есть подписка")
        compose.click("Вставить")
        compose.onNode(hasSetTextAction()).assert(hasText("ftp://example.org/sub"))
        compose.click("Добавить")
        compose.waitForText("Ссылка должна начинаться с https://")
        compose.onNodeWithText("Ссылка подписки").assertExists()
    }

    @Test
    fun showsTheSubscriptionServersErrorCode() {
        launchMain()
        compose.importSubscription("/sub/status/503")
        compose.waitForText("Сервер подписки ответил кодом 503")
    }
}
