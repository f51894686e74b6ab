package com.zalvelor.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.zalvelor.stubs.AccountStub
import com.zalvelor.stubs.StubServers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = startStubs()

    @Test
    fun signsUpUsesTheCabinetAndLogsOut() {
        launchMain()
        val email = signUp()
        compose.waitForText("Germany")
        compose.onNodeWithText(email).assertExists()
        compose.onNodeWithText("Баланс: 0 ₽").assertExists()
        assertNotNull(Storage(appContext).loadSubscription())

        compose.click("Кабинет")
        compose.waitForText("это телефон")
        compose.onNodeWithText("Устройств: 1 из 2").assertExists()

        AccountStub.allowPayments(email)
        payFiveHundred()
        compose.waitForText("Пополнение · 500 ₽")
        compose.onNodeWithText("Баланс: 500 ₽").assertExists()

        AccountStub.addPromo("GIFT", 10_000, 7)
        compose.onNode(hasSetTextAction() and hasText("Промокод")).performTextInput("gift")
        compose.click("Применить")
        compose.waitForText("Промокод · 100 ₽")
        compose.onNodeWithText("Подписка активна").assertExists()

        compose.click("Продлить за 299 ₽")
        compose.waitForText("Продление · 299 ₽")
        compose.onNodeWithText("Баланс: 301 ₽").assertExists()

        compose.click("Отвязать")
        compose.waitForText("Устройств: 0 из 2")
        compose.onNodeWithText("это телефон", substring = true).assertDoesNotExist()

        compose.click("Выйти из аккаунта")
        compose.waitForText("У меня есть подписка")
        assertFalse(ApiClient(appContext).hasSession)
        assertNull(Storage(appContext).loadSubscription())
    }

    @Test
    fun aWrongCodeIsRefused() {
        launchMain()
        requestCode("w${System.nanoTime()}@test.local")
        enterCode("000000")
        compose.waitForText("Неверный код")
        compose.onNodeWithText("Код из письма").assertExists()
        assertFalse(ApiClient(appContext).hasSession)
    }

    @Test
    fun theStandInAnswersUnpaidAndKnowsNoPromoCode() {
        launchMain()
        signUp()
        compose.click("Кабинет")
        payFiveHundred()
        compose.waitForText("Платёж не оплачен")
        compose.onNodeWithText("Баланс: 0 ₽").assertExists()

        compose.onNode(hasSetTextAction() and hasText("Промокод")).performTextInput("WELCOME100")
        compose.click("Применить")
        compose.waitForText("Промокод не найден")
        compose.onNodeWithText("Баланс: 0 ₽").assertExists()
    }

    @Test
    fun aTrialIsGrantedOncePerDevice() {
        launchMain()
        val email = signUp()
        compose.click("Кабинет")
        compose.click("Удалить аккаунт")
        compose.waitForText("У меня есть подписка")
        enterCode(requestCode(email))
        compose.waitForText("Пробный период уже использован")
    }

    @Test
    fun aTopUpOutOfBoundsIsRefused() {
        launchMain()
        signUp()
        compose.click("Кабинет")
        compose.click("Пополнить")
        compose.onNode(hasSetTextAction()).performTextReplacement("5")
        compose.click("Перейти к оплате")
        compose.waitForText("Сумма от 10 до 50000 ₽")
        compose.onNodeWithText("Оплатить", substring = true).assertDoesNotExist()
    }

    @Test
    fun renewingWithTooLittleBalanceShowsTheServersMessage() {
        launchMain()
        signUp()
        compose.click("Кабинет")
        compose.click("Продлить за 299 ₽")
        compose.waitForText("Недостаточно средств: нужно 299 ₽")
        compose.onNodeWithText("Пробный период").assertExists()
        compose.onNodeWithText("Баланс: 0 ₽").assertExists()
    }

    @Test
    fun a401OnRefreshOrInTheBackgroundCheckEndsTheSession() {
        val scenario = launchMain()
        for (inBackground in listOf(false, true)) {
            signUp()
            compose.waitForText("Germany")
            val token = appContext.getSharedPreferences("plus_session", 0).getString("token", null)
            val conn = URL("${StubServers.baseUrl}/v1/auth/logout").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            assertEquals(200, conn.responseCode)
            conn.disconnect()
            assertTrue(ApiClient(appContext).hasSession)

            scenario.moveToState(Lifecycle.State.CREATED)
            // While the app is away, the background check's request meets the 401.
            if (inBackground) runBlocking { runCatching { ApiClient(appContext).me() } }
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Under Robolectric, after an earlier test, a state write made on the main thread while
            // the lifecycle moves reaches Compose only with the next apply notification.
            Snapshot.sendApplyNotifications()
            compose.waitForText("У меня есть подписка")
            assertFalse(ApiClient(appContext).hasSession)
            assertNull(Storage(appContext).loadSubscription())
        }
    }

    @Test
    fun anAnswerThatIsNotJsonIsAnErrorAndAStoredSubscriptionStaysUsable() {
        appContext.getSharedPreferences("plus_session", 0).edit().putString("token", "t").commit()
        System.setProperty("zalvelor.api", serve("<html>Вход в сеть Wi-Fi</html>"))
        val scenario = launchMain()
        compose.waitForText("Ошибка сервера")
        compose.onNodeWithText("Повторить").assertExists()
        scenario.close()

        storeSubscription()
        launchMain()
        compose.waitForText("Отключено")
        compose.onNodeWithText("Germany").assertExists()
    }

    /** From the welcome screen to a shown test code for a new [email]; returns the code. */
    private fun requestCode(email: String): String {
        compose.click("Попробовать 3 дня бесплатно")
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.click("Получить код")
        compose.waitForText("Тестовый код: ")
        val node = compose.onNodeWithText("Тестовый код: ", substring = true).fetchSemanticsNode()
        return node.config[SemanticsProperties.Text].first().text.substringAfter(": ")
    }

    private fun enterCode(code: String) {
        compose.onNode(hasSetTextAction() and hasText("Код из письма")).performTextInput(code)
        compose.click("Войти в аккаунт")
    }

    /** From the cabinet through the top-up and payment screens with the default 500 ₽. */
    private fun payFiveHundred() {
        compose.click("Пополнить")
        compose.click("Перейти к оплате")
        compose.click("Оплатить 500 ₽")
    }

    /** Signs up with a new e-mail up to the main screen in trial; returns the e-mail. */
    private fun signUp(): String {
        AccountStub.forgetTrial(ApiClient(appContext).deviceId)
        val email = "u${System.nanoTime()}@test.local"
        enterCode(requestCode(email))
        compose.waitForText("Пробный период")
        return email
    }
}
