/*
 * Tests the in-app update flow against StubServers, whose update flags choose the version offered,
 * a wrong checksum or a missing size. Each test launches MainActivity, follows the Compose screen
 * by its texts, and compares StubServers.updateChecks across relaunches to tell whether a check
 * was made. Activities the app starts are read from Robolectric's shadow application, so the test
 * drains them before it looks.
 */
package com.zalvelor.app

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvelor.stubs.StubServers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val newer = BuildConfig.VERSION_CODE + 1

    @Before fun setUp() = startStubs()

    /**
     * StubServers keeps these flags for the whole JVM, so each test's settings are put back to
     * offering the installed version.
     */
    @After fun tearDown() {
        StubServers.updateVersionCode = BuildConfig.VERSION_CODE
        StubServers.updateBadSha = false
        StubServers.updateNoSize = false
    }

    /** The intents started since the last call. */
    private fun started(): List<Intent> =
        generateSequence { shadowOf(appContext as Application).nextStartedActivity }.toList()

    @Test
    fun announcesANewerVersionOnceAndDownloadsItUpToInstall() {
        StubServers.updateVersionCode = newer
        // Even with no size given, the checks below expect percents running from 0 to 100.
        StubServers.updateNoSize = true
        val packages = shadowOf(appContext.packageManager)
        // Installs start out not allowed, so the flow stops at the system's settings screen for
        // unknown sources.
        packages.setCanRequestPackageInstalls(false)
        val scenario = launchMain()
        compose.waitForText("Доступна версия 0.$newer.0")
        started()

        // The percents the dialog's state receives: frames may skip some, the state does not.
        val percents = mutableListOf<Int>()
        // Every Int written to any MutableState is collected, so the list holds the progress as it
        // was set, not only as drawn.
        val observer = Snapshot.registerGlobalWriteObserver { state ->
            ((state as? MutableState<*>)?.value as? Int)?.let { percents += it }
        }
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForText("Разрешите установку приложений для ZalveLor Plus в")
        observer.dispose()
        assertTrue(percents.toString(), percents.first() == 0 && percents.last() == 100 && percents.any { it in 1..99 })
        // The list being equal to its sorted copy means the percents never went down.
        assertEquals(percents.sorted(), percents)
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), started().map { it.action })

        packages.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Установить").performClick()
        val install = started().single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Once the install intent is started, the prompt to allow installs is gone.
        compose.onNodeWithText("Разрешите установку", substring = true).assertDoesNotExist()

        scenario.close()
        val checks = StubServers.updateChecks
        launchMain()
        // Waits for the relaunch's own check and then gives the screen time; the absent notice
        // shows a version is announced only once.
        compose.waitUntil(15_000) { StubServers.updateChecks > checks }
        Thread.sleep(500)
        compose.onNodeWithText("Доступна версия", substring = true).assertDoesNotExist()
    }

    @Test
    fun refusesAFileWithAWrongSha256() {
        StubServers.updateVersionCode = newer
        StubServers.updateBadSha = true
        launchMain()
        compose.waitForText("Доступна версия")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForText("Файл обновления повреждён")
        compose.onNodeWithText("Обновить").assertExists()
        // A file that fails the SHA-256 check is not left in the cache.
        assertFalse(File(appContext.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun saysTheLatestIsInstalledAndMakesNoRequestWithAutoCheckOff() {
        storeSubscription()
        val scenario = launchMain()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.click("Проверить обновления")
        compose.waitForText("Установлена последняя версия")

        // The only toggle besides the light theme one is taken as the automatic update check,
        // which the assertion on autoCheck confirms.
        compose.onNode(isToggleable() and !hasText("Светлая тема", substring = true)).performClick()
        assertFalse(Updater(appContext).autoCheck)
        scenario.close()
        val checks = StubServers.updateChecks
        launchMain()
        Thread.sleep(500)
        compose.waitForIdle()
        // With the automatic check off, a relaunch sends no request to the update server.
        assertEquals(checks, StubServers.updateChecks)
    }
}
