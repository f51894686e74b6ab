/*
 * Compose screens for the account side of the app: login with an emailed code, a waiting screen
 * while the session loads, an account home shown before any subscription exists, the account card,
 * the cabinet and the top-up amount form. Apart from LoginScreen, each screen keeps at most its
 * own field text and validation message, and hands every action to a callback. The caller
 * therefore owns account data, busy flags and navigation. LoginScreen calls ApiClient itself in
 * two steps, first requesting a code and then verifying it, and it calls onLogin only after
 * verification returns. API failures reach the user as ApiException messages.
 */
package com.zalvelor.app

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Label slots shared by the screens below, each held as one top-level lambda. The RowScope
 * variants match the content slot of Button and TextButton, and the plain ones match the label
 * slot of OutlinedTextField.
 */
private val emailLabel: @Composable () -> Unit = { Text("Почта") }
private val codeFromEmailLabel: @Composable () -> Unit = { Text("Код из письма") }
private val cabinetLabel: @Composable RowScope.() -> Unit = { Text("Кабинет") }
private val logoutLabel: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }
private val unlinkLabel: @Composable RowScope.() -> Unit = { Text("Отвязать") }
private val promoCodeLabel: @Composable () -> Unit = { Text("Промокод") }
private val applyLabel: @Composable RowScope.() -> Unit = { Text("Применить") }
private val amountLabel: @Composable () -> Unit = { Text("Сумма, ₽") }

/**
 * Reads email and code at call time. It is run inside launchRequest, so verify has finished
 * without throwing before onLoggedIn runs. An ApiException skips onLoggedIn and becomes the error
 * line in LoginScreen.
 */
private suspend fun verifyLoginCode(
    api: ApiClient,
    onLoggedIn: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
) {
    api.verify(email.value, code.value)
    onLoggedIn()
}

/**
 * The register flag is passed through to requestCode unchanged. Whatever requestCode returns goes
 * into testCode, even when it is null, and a null value hides the test badge. Setting codeSent
 * swaps the request button for the code field.
 */
private suspend fun loginRequestCode(
    api: ApiClient,
    register: Boolean,
    email: MutableState<String>,
    testCode: MutableState<String?>,
    codeSent: MutableState<Boolean>,
    offerSwitch: MutableState<Boolean>,
) {
    // codeSent is set only after requestCode returns, so a failed request leaves the email step on
    // screen.
    try {
        testCode.value = api.requestCode(email.value, register)
        codeSent.value = true
    } catch (e: ApiException) {
        // Предложить переключиться между входом и регистрацией
        offerSwitch.value = e.code == "account_not_found" || e.code == "account_exists"
        // The exception is rethrown so that launchRequest still shows its message next to the
        // offer. The comparison is evaluated on every failure, so an unrelated code resets
        // offerSwitch to false. For example, "account_exists" sets it to true, and any other code
        // then sets it back to false.
        throw e
    }
}

/** Full-screen column shared by the account screens. */
private val screenModifier = Modifier.fillMaxSize().safeDrawingPadding()
    .padding(horizontal = 20.dp, vertical = 16.dp)

/**
 * The when has no else branch, so it compiles only while it covers every AccountStatus value.
 * Adding a status requires adding its label here.
 */
private fun statusText(account: Account): String = when (account.status) {
    AccountStatus.TRIAL -> "Пробный период"
    AccountStatus.PAID -> "Подписка активна"
    AccountStatus.EXPIRED -> "Подписка закончилась"
    AccountStatus.NONE -> "Нет подписки"
}

/**
 * A two-step form: the email and a code request first, then the code field and the login button.
 * All fields are remembered in the composition of this call site, so flipping signUp through
 * onSignUpChange keeps the typed email and only changes the header, the request mode and the
 * switch link. Once the caller removes the screen from composition, everything resets.
 */
@Composable
fun LoginScreen(
    api: ApiClient,
    signUp: Boolean,
    onSignUpChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated vars because the suspend
    // helpers receive them and write them from inside the coroutine.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val testCode = remember { mutableStateOf<String?>(null) }
    val codeSent = remember { mutableStateOf(false) }
    val offerSwitch = remember { mutableStateOf(false) }
    // busy disables both action buttons while a request runs. That is what keeps requests one at a
    // time, because launchRequest itself does not check the flag.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs one request at a time; an ApiException's message becomes the error line.
    fun launchRequest(block: suspend () -> Unit) {
        // busy is raised and the old error is cleared before the coroutine starts, so the button
        // disables and the stale message goes away on the next frame.
        busy = true
        error = null
        scope.launch {
            // Only ApiException is caught and shown here, and other exceptions are not handled by
            // this block. busy is lowered in finally whether the block succeeds, fails or is
            // cancelled.
            try { block() } catch (e: ApiException) { error = e.message } finally { busy = false }
        }
    }
    Column(screenModifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader(if (signUp) "Регистрация" else "Вход", onBack)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = emailLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // codeSent is only ever set to true on this screen. After a code has been sent, the
        // request button does not come back while this composition lives.
        if (!codeSent.value) {
            // isNotBlank also disables the button for an email made only of spaces.
            PrimaryButton("Получить код", !busy && email.value.isNotBlank()) {
                launchRequest { loginRequestCode(api, signUp, email, testCode, codeSent, offerSwitch) }
            }
        } else {
            // The badge appears only when requestCode returned a non-null value.
            testCode.value?.let { TestBadge("Тестовый код: $it") }
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = codeFromEmailLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // onLogin is handed to verifyLoginCode as onLoggedIn, so it runs inside the launched
            // coroutine after verify succeeds. A blank code keeps the button disabled.
            Button(
                onClick = { launchRequest { verifyLoginCode(api, onLogin, email, code) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && code.value.isNotBlank(),
                shape = ControlShape,
                colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = p.onAccent),
                content = loginLabel,
            )
        }
        // The error line sits below both steps, so it shows the message from either request.
        error?.let { Text(it, color = p.danger, fontSize = 14.sp) }
        // The switch link clears the offer and the error before flipping the mode, so the other
        // mode starts without the old message.
        if (offerSwitch.value) {
            TextButton(onClick = {
                offerSwitch.value = false
                error = null
                onSignUpChange(!signUp)
            }) { Text(if (signUp) "Войти в существующий аккаунт" else "Зарегистрироваться") }
        }
    }
}

/**
 * A null error means loading is still in progress and shows a spinner. A non-null error replaces
 * the spinner with the message, an always-enabled retry button and a logout link. What retry and
 * logout do is decided by the caller.
 */
@Composable
fun SessionLoadingScreen(error: String?, onRetry: () -> Unit, onLogout: () -> Unit) {
    val p = LocalPalette.current
    Column(
        screenModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        if (error == null) {
            CircularProgressIndicator()
            Text("Загружаем аккаунт…", color = p.muted)
        } else {
            Text(error, color = p.danger, fontSize = 14.sp)
            PrimaryButton("Повторить", true, onRetry)
            TextButton(onClick = onLogout, content = logoutLabel)
        }
    }
}

/**
 * The account home shown when the account is known but no subscription is stored. The import
 * button is enabled only while the account is active and no import is running. Its label switches
 * to the loading text while importing.
 */
@Composable
fun AccountMainScreen(
    account: Account,
    deviceCount: Int?,
    vpnState: VpnState,
    importing: Boolean,
    error: String?,
    onSettings: () -> Unit,
    onOpenCabinet: () -> Unit,
    onImport: () -> Unit,
) {
    val p = LocalPalette.current
    Column(screenModifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ZalveLor Plus", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            IconTile(R.drawable.ic_settings, "Настройки", onSettings)
        }
        AccountCard(account, deviceCount, onOpenCabinet)
        // The hint text follows account.active: an active account is asked to load servers, and an
        // inactive one is pointed to the cabinet.
        Text(
            if (account.active) "Подписка активна. Загрузите серверы, чтобы подключиться"
            else "Подписка не активна. Пополните баланс и продлите её в кабинете",
            color = p.muted,
            fontSize = 14.sp,
        )
        // The caller passes in whichever error applies, and it is shown above the button.
        error?.let { Text(it, color = p.danger, fontSize = 14.sp) }
        PrimaryButton(if (importing) "Загрузка…" else "Загрузить серверы", !importing && account.active, onImport)
    }
}

/**
 * Both the whole card and its text button call onOpen. The expiry line appears only when
 * expiresAtMillis is above zero, so zero or a negative value counts as having no date. The device
 * line appears only when deviceCount is known, so it is hidden while the devices list has not
 * loaded.
 */
@Composable
fun AccountCard(account: Account, deviceCount: Int?, onOpen: () -> Unit) {
    val p = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(p.card)
            .border(1.dp, p.line, CardShape)
            .clickable(onClick = onOpen)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(account.email, fontWeight = FontWeight.Bold)
        Text(statusText(account), color = p.accent, fontSize = 14.sp)
        // balanceRub is printed as-is, followed by the ruble sign.
        Text("Баланс: ${account.balanceRub} ₽", color = p.muted, fontSize = 14.sp)
        if (account.expiresAtMillis > 0) {
            Text("До ${date(account.expiresAtMillis)}", color = p.muted, fontSize = 14.sp)
        }
        if (deviceCount != null) {
            Text("Устройства: $deviceCount из ${account.deviceLimit}", color = p.muted, fontSize = 14.sp)
        }
        TextButton(onClick = onOpen, content = cabinetLabel)
    }
}

/**
 * The cabinet as one lazy list: header, optional progress bar and message, account summary, device
 * rows, payment history, promo field, paid actions, then logout and delete. Every action goes to a
 * callback. busy disables each action here and shows the progress bar. The only state owned here
 * is the promo text.
 */
@Composable
fun CabinetScreen(
    account: Account,
    devices: List<AccountDevice>,
    history: List<HistoryItem>,
    busy: Boolean,
    message: String?,
    onBack: () -> Unit,
    onTopup: (Int) -> Unit,
    onStartTrial: () -> Unit,
    onRenew: () -> Unit,
    onBuyDevice: () -> Unit,
    onRemoveDevice: (AccountDevice) -> Unit,
    onApplyPromo: (String) -> Unit,
    onLogout: () -> Unit,
    onTestExpire: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    val p = LocalPalette.current
    var promo by remember { mutableStateOf("") }
    LazyColumn(screenModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ScreenHeader("Кабинет", onBack) }
        // The progress bar is its own list item, so it appears and disappears without shifting the
        // other items' content.
        if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // message is shown in the danger color whatever the caller puts in it.
        message?.let { item { Text(it, color = p.danger, fontSize = 14.sp) } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(account.email, fontWeight = FontWeight.Bold)
                Text(statusText(account), color = p.accent)
                Text("Баланс: ${account.balanceRub} ₽")
                // daysLeft rounds up. For example, an expiry 30 hours away reads as 2 days.
                if (account.expiresAtMillis > 0) {
                    Text(
                        "Действует до ${date(account.expiresAtMillis)} · осталось ${daysLeft(account.expiresAtMillis)} дн.",
                        color = p.muted,
                    )
                }
                // The device count comes from the devices list passed in, and the limit comes from
                // the account.
                Text("Устройств: ${devices.size} из ${account.deviceLimit}", color = p.muted)
            }
        }
        items(devices) { device ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(device.title, Modifier.weight(1f))
                TextButton(onClick = { onRemoveDevice(device) }, enabled = !busy, content = unlinkLabel)
            }
        }
        if (history.isNotEmpty()) {
            item { Text("История платежей", fontWeight = FontWeight.Bold) }
            // Known kinds are translated. Any other kind string is shown as it arrives, so a kind
            // "refund" would appear as "refund".
            items(history) { h ->
                val kind = when (h.kind) {
                    "topup" -> "Пополнение"
                    "renewal" -> "Продление"
                    "device" -> "Устройство"
                    "promo" -> "Промокод"
                    else -> h.kind
                }
                Text("$kind · ${h.amountRub} ₽ · ${date(h.atMillis)}", color = p.muted, fontSize = 14.sp)
            }
        }
        item {
            // The Apply button inside the field passes the raw promo text to onApplyPromo and does
            // not clear the field, so the same code stays there for another try. It is disabled
            // while busy or while the text is blank.
            OutlinedTextField(
                value = promo,
                onValueChange = { promo = it },
                modifier = Modifier.fillMaxWidth(),
                label = promoCodeLabel,
                singleLine = true,
                trailingIcon = {
                    TextButton(
                        onClick = { onApplyPromo(promo) },
                        enabled = !busy && promo.isNotBlank(),
                        content = applyLabel,
                    )
                },
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The trial action appears only while trialAvailable is true. The extra-device
                // purchase appears only when the account reports a price for it.
                if (account.trialAvailable) SecondaryAction("Начать пробный период", !busy, onStartTrial)
                SecondaryAction("Продлить за ${account.renewalRub} ₽", !busy, onRenew)
                account.extraDeviceRub?.let { SecondaryAction("Купить устройство за $it ₽", !busy, onBuyDevice) }
                SecondaryAction("Тест: завершить подписку", !busy, onTestExpire)
                // onTopup receives the remaining days rounded up, converted from Long with toInt.
                // It is 0 when the subscription has expired or has no date.
                PrimaryButton("Пополнить", !busy) { onTopup(daysLeft(account.expiresAtMillis).toInt()) }
            }
        }
        item {
            Column {
                // Logout and delete are both disabled while an account request is running.
                TextButton(onClick = onLogout, enabled = !busy, content = logoutLabel)
                TextButton(onClick = onDeleteAccount, enabled = !busy) { Text("Удалить аккаунт", color = p.danger) }
            }
        }
    }
}

/** Account action as a text button; disabled while a request runs. */
@Composable
private fun SecondaryAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(text) }
}

/**
 * Amount entry before payment. The field starts at "500", and each edit keeps only digits and
 * clears the previous error, so pasting "1 000" leaves "1000". Validation happens only on press:
 * toIntOrNull gives null for an empty field or a number too large for Int, and both that case and
 * an out-of-range value show the range message instead of calling onProceed.
 */
@Composable
fun TopUpScreen(currentDays: Int, onBack: () -> Unit, onProceed: (Int) -> Unit) {
    val p = LocalPalette.current
    var amount by remember { mutableStateOf("500") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(screenModifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader("Пополнение", onBack)
        // currentDays is display-only and does not affect validation.
        Text("Осталось дней: $currentDays", color = p.muted)
        OutlinedTextField(
            value = amount,
            onValueChange = { v -> amount = v.filter { it.isDigit() }; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = amountLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        error?.let { Text(it, color = p.danger, fontSize = 14.sp) }
        PrimaryButton("Перейти к оплате", true) {
            // For example, "20" fails whenever it is below MIN_TOP_UP_RUB, and "99999999999" fails
            // as a null parse, never reaching the range check.
            val rub = amount.toIntOrNull()
            if (rub == null || rub !in MIN_TOP_UP_RUB..MAX_TOP_UP_RUB) {
                error = "Сумма от $MIN_TOP_UP_RUB до $MAX_TOP_UP_RUB ₽"
            } else {
                onProceed(rub)
            }
        }
    }
}
