package com.zalvelor.app

import android.Manifest
import android.app.Activity
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

// Матрица серой гаммы.
private val GREYSCALE = ColorMatrix(
    floatArrayOf(
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    )
)

@Composable
fun AppRoot(storage: Storage, onThemeChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vpnState by ZalveLorService.state.collectAsStateWithLifecycle()
    var screen by remember { mutableStateOf(Screen.MAIN) }
    // storage is read only on first composition; later changes come from the handlers below.
    var subscription by remember { mutableStateOf(storage.loadSubscription()) }
    var selectedServer by remember { mutableStateOf(storage.getSelectedServer()) }
    var loading by remember { mutableStateOf(false) }
    var pinging by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val pings = remember { mutableStateMapOf<String, Long>() }
    // Данные аккаунта: есть ли сессия, сам аккаунт, его устройства и история.
    val api = remember { ApiClient(context) }
    var hasSession by remember { mutableStateOf(api.hasSession) }
    var account by remember { mutableStateOf<Account?>(null) }
    var devices by remember { mutableStateOf<List<AccountDevice>?>(null) }
    var history by remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    var accountBusy by remember { mutableStateOf(false) }
    var accountError by remember { mutableStateOf<String?>(null) }
    var signUp by remember { mutableStateOf(false) }
    var pendingTopup by remember { mutableStateOf(0) }
    // Сумма для «страницы оплаты».
    var pendingPay by remember { mutableStateOf(0) }

    // Подключение к VPN подтверждает пользователь в системном диалоге.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) startVpn(context)
        else error = "Без разрешения VPN не подключится"
    }

    // На Android 13+ уведомление VPN показывается только с этим разрешением.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    var updateInfo by remember { mutableStateOf<AppUpdate?>(null) }

    updateInfo?.let { update ->
        UpdateDialog(update) { updateInfo = null }
    }

    // Обновление приложения: при запуске проверяем новую версию (если авто-проверка включена)
    // и показываем каждую версию только один раз.
    LaunchedEffect(Unit) {
        val updater = Updater(context)
        // With auto-check off, no update request is made at all.
        if (!updater.autoCheck) return@LaunchedEffect
        val info = runCatching { updater.check() }.getOrNull()
        // A failed check yields null and shows nothing. The version code is stored before the
        // dialog appears, so each version is announced once even if the dialog is dismissed.
        if (info != null && info.versionCode != updater.announcedCode) {
            updater.announcedCode = info.versionCode
            updateInfo = info
        }
    }

    // Один раз при запуске: запрос уведомлений, обновление устаревшей подписки, иначе пинг серверов.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there. The result is ignored, and a refusal does not block connecting.
        if (Build.VERSION.SDK_INT >= 33) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        subscription?.let { sub ->
            val stale = System.currentTimeMillis() - sub.updatedAtMillis >
                sub.updateIntervalHours * 3_600_000L
            if (stale) {
                load(sub.url)
            } else {
                ping(sub.servers)
            }
        }
    }

    // При каждом возврате в приложение обновляем данные аккаунта.
    LifecycleResumeEffect(Unit) {
        // This runs on every resume, including the first one. onPauseOrDispose is required by
        // LifecycleResumeEffect and is empty because nothing needs undoing.
        refreshAccount()
        onPauseOrDispose {}
    }

    // «Назад» с дочернего экрана ведёт на родительский.
    BackHandler(enabled = screen != Screen.MAIN) {
        // Back goes to the parent screen: TOP_UP to CABINET, PAY_TOP_UP to TOP_UP, APPS and SITES
        // to SETTINGS, and every other screen to MAIN.
        screen = if (screen == Screen.TOP_UP) Screen.CABINET
        else if (screen == Screen.PAY_TOP_UP) Screen.TOP_UP
        else if (screen == Screen.APPS || screen == Screen.SITES) Screen.SETTINGS
        else Screen.MAIN
    }

    when (screen) {
        Screen.MAIN -> {
            val sub = subscription
            val acc = account
            // Сессия есть, но данные аккаунта ещё не загружены — экран ожидания.
            if (hasSession && acc == null) {
                SessionLoadingScreen(
                    error = accountError,
                    onRetry = { refreshAccount() },
                    onLogout = { endSession() },
                )
            } else if (sub == null) {
                if (acc != null) {
                    // Подписки ещё нет, но вход выполнен — показываем экран аккаунта.
                    AccountMainScreen(
                        account = acc,
                        deviceCount = devices?.size,
                        vpnState = vpnState,
                        importing = loading,
                        error = error ?: accountError,
                        onSettings = { screen = Screen.SETTINGS },
                        onOpenCabinet = { screen = Screen.CABINET },
                        onImport = {
                            val url = acc.subscriptionUrl
                            if (url != null) load(url) else refreshAccount()
                        },
                    )
                } else {
                    WelcomeScreen(
                        { signUp = true; screen = Screen.LOGIN },
                        { screen = Screen.IMPORT },
                        { signUp = false; screen = Screen.LOGIN },
                    )
                }
            } else {
                // On connect, a null from VpnService.prepare means consent is already granted and
                // the service starts directly. Otherwise the system dialog runs through
                // vpnLauncher.
                MainScreen(
                    account = acc,
                    deviceCount = devices?.size,
                    onOpenCabinet = { screen = Screen.CABINET },
                    subscription = sub,
                    selected = selectedServer,
                    vpnState = vpnState,
                    pings = pings,
                    pinging = pinging,
                    loading = loading,
                    notice = error,
                    onSettings = { screen = Screen.SETTINGS },
                    onConnect = {
                        val intent = VpnService.prepare(context)
                        if (intent != null) vpnLauncher.launch(intent) else startVpn(context)
                    },
                    onDisconnect = {
                        context.startService(ZalveLorService.stopIntent(context))
                    },
                    onPingAll = { ping(sub.servers) },
                    onUpdate = { load(sub.url) },
                    onSelectServer = { server ->
                        storage.setSelectedServer(server.id)
                        selectedServer = server.id
                    },
                )
            }
        }

        Screen.IMPORT -> ImportScreen(
            importing = loading,
            notice = error,
            onImport = { code -> load(code) },
            onBack = { error = null; screen = Screen.MAIN },
        )

        Screen.APPS -> AppsScreen(storage) { screen = Screen.SETTINGS }

        Screen.SITES -> SitesScreen(storage) { screen = Screen.SETTINGS }

        // hasSession is set before the account request, so MAIN shows the loading screen while
        // account is still null.
        Screen.LOGIN -> LoginScreen(
            api = api,
            signUp = signUp,
            onSignUpChange = { signUp = it },
            onBack = { screen = Screen.MAIN },
            onLogin = {
                hasSession = true
                screen = Screen.MAIN
                accountAction { api.login(signUp) }
            },
        )

        Screen.CABINET -> {
            // With no loaded account, the early return leaves this screen with nothing drawn.
            val acc = account ?: return
            CabinetScreen(
                account = acc,
                devices = devices ?: emptyList(),
                history = history,
                busy = accountBusy,
                message = accountError,
                onBack = { screen = Screen.MAIN },
                onTopup = { pendingTopup = it; screen = Screen.TOP_UP },
                onActivate = { accountAction { api.activate() } },
                onUpdatePlan = { accountAction { api.updatePlan() } },
                onDontDeduct = { accountAction { api.dontDeductOnNextPay() } },
                onRemoveDevice = { device ->
                    accountAction { api.removeDevice(device) }
                },
                onApplyPromo = { code ->
                    accountAction { api.applyPromo(code) }
                },
                onLogout = {
                    scope.launch {
                        // A failed server logout is ignored, and the local session ends
                        // regardless.
                        runCatching { api.logout() }
                        endSession()
                    }
                },
                onBuyPromo = {
                    accountAction { api.buyPromo() }
                },
                onDeleteAccount = {
                    scope.launch {
                        // Unlike logout, the session ends only if deletion succeeds. On failure,
                        // the message is shown in the cabinet.
                        runCatching { api.deleteAccount() }
                            .onSuccess { endSession() }
                            .onFailure { accountError = it.message }
                    }
                },
            )
        }

        Screen.PAY_TOP_UP -> {
            // Заглушка оплаты: после «оплаты» выбранной суммы пополняем баланс.
            val rub = account?.let { pendingPay } ?: return
            FakePaymentScreen(
                title = "Пополнение баланса",
                amountRub = rub,
                onBack = { screen = Screen.TOP_UP },
                onPay = {
                    screen = Screen.CABINET
                    accountAction { api.payTopUp(pendingPay) }
                },
            )
        }

        Screen.TOP_UP -> TopUpScreen(
            currentDays = pendingTopup,
            onBack = { screen = Screen.CABINET },
            onProceed = { rub ->
                // Не пополняем сразу: сначала «страница оплаты».
                pendingPay = rub
                screen = Screen.PAY_TOP_UP
            },
        )

        Screen.SETTINGS -> {
            // Выйти из импортированной подписки можно только без сессии аккаунта.
            val canLogout = subscription != null && !hasSession
            // Logging out stops the VPN service and clears the stored subscription, the pings and
            // the selected server. MAIN then sees a null subscription and shows the welcome or
            // account screen.
            SettingsScreen(
                storage = storage,
                canLogout = canLogout,
                onBack = { screen = Screen.MAIN },
                onThemeChange = onThemeChange,
                onOpenApps = { screen = Screen.APPS },
                onOpenSites = { screen = Screen.SITES },
                onLogout = {
                    context.startService(ZalveLorService.stopIntent(context))
                    storage.clearSubscription()
                    pings.clear()
                    subscription = null
                    selectedServer = null
                    screen = Screen.MAIN
                },
            )
        }
    }
}
