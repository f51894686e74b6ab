package com.zalvelor.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import com.zalvelor.stubs.StubServers
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        startStubs()
        storeSubscription()
    }

    @After fun resetLists() {
        StubServers.listsVersion = "2025.01.15"
        StubServers.listsBroken = false
    }

    private fun openSettings() {
        compose.waitForText("Germany")
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Светлая тема")
    }

    /** The light style makes the status bar icons dark. */
    private fun lightBars(scenario: ActivityScenario<MainActivity>): Boolean {
        var light = false
        scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun themeModeAppsAndSites() {
        shadowOf(appContext.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.bank"
            applicationInfo = ApplicationInfo().apply {
                packageName = "org.example.bank"
                nonLocalizedLabel = "Тестовый банк"
            }
        })
        val scenario = launchMain()
        openSettings()
        assertFalse(lightBars(scenario))
        compose.click("Светлая тема")
        assertTrue(Storage(appContext).lightTheme)

        scenario.recreate()
        openSettings()
        assertTrue(lightBars(scenario))
        compose.onNode(isToggleable() and hasText("Светлая тема")).assertIsOn()

        compose.click("Только выбранные приложения")
        assertEquals(RoutingMode.SELECTED_APPS, Storage(appContext).routingMode)
        compose.click("Приложения")
        compose.waitForText("Тестовый банк")
        compose.onNodeWithText("Приложения через VPN").assertExists()
        compose.click("Тестовый банк")
        assertEquals(setOf("org.example.bank"), Storage(appContext).vpnApps)

        compose.onNodeWithContentDescription("Назад").performClick()
        compose.click("Сайты напрямую")
        compose.onNode(hasSetTextAction()).performTextInput("example.org\nexample.com")
        compose.click("Сохранить")
        compose.waitForText("Сохранено")
        assertEquals("example.org\nexample.com", Storage(appContext).directSites)
    }

    @Test
    fun updatesRuListsAndRefusesABrokenOne() {
        launchMain()
        openSettings()
        compose.waitForText("Встроенный список. Обновите, чтобы получить свежий")
        val status = "Обновлено " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ", сетей: 5120"

        compose.click("Обновить списки")
        compose.waitForText("Обновлено. Переподключитесь к VPN")
        compose.onNodeWithText(status).assertExists()

        compose.click("Обновить списки")
        compose.waitForText("Уже самая свежая версия")

        StubServers.listsVersion = "2025.02.01"
        StubServers.listsBroken = true
        compose.click("Обновить списки")
        compose.waitForText("Неверный список сетей")
        compose.onNodeWithText(status).assertExists()
        assertEquals(5120, RoutingLists.load(appContext)?.ips?.size)
    }

    @Test
    fun leavingTheSubscriptionReturnsToWelcome() {
        launchMain()
        openSettings()
        compose.click("Выйти из подписки")
        compose.waitForText("У меня есть подписка")
        assertNull(Storage(appContext).loadSubscription())
    }
}
