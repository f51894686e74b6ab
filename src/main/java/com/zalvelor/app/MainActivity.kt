/*
 * The entry activity and the root composable that runs the whole app. onCreate schedules the
 * background subscription check and wraps AppRoot in the palette, Material theme and system bar
 * style, and onStop asks for an early check. AppRoot keeps all app state as remembered
 * MutableStates and routes by a Screen value. The top-level helpers below receive those same state
 * objects and write them from coroutines, so loading, pinging, account refresh and session
 * teardown all act on one shared set of state. Account data from ApiClient passes through
 * applyAccount, which may load the account's subscription URL; loading stores the subscription,
 * picks a server and pings. endSession and dropSubscription undo that chain. The rest is the main
 * VPN screen: the owl button, speed and elapsed time, the usage card and the server list.
 */
package com.zalvelor.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Label slots for this file's buttons and fields, held once at top level.
 */
private val mainCabinetLabel: @Composable RowScope.() -> Unit = { Text("Кабинет") }
private val subscriptionLinkLabel: @Composable () -> Unit = { Text("Ссылка подписки") }
private val insertLabel: @Composable RowScope.() -> Unit = { Text("Вставить") }

/**
 * onStop calls SubscriptionCheckJob.scheduleSoon each time the activity stops, and onCreate calls
 * schedule each time the activity is created. What repeated calls do is decided inside
 * SubscriptionCheckJob.
 */
class MainActivity : ComponentActivity() {
    override fun onStop() {
        super.onStop()
        SubscriptionCheckJob.scheduleSoon(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SubscriptionCheckJob.schedule(this)
        // A single Storage instance per activity is shared by the theme toggle and by AppRoot.
        val storage = Storage(this)
        setContent {
            // isLight is read from storage once. Later changes arrive through onThemeChange, which
            // updates both the state and storage.
            var isLight by remember { mutableStateOf(storage.lightTheme) }
            val palette = if (isLight) LightPalette else DarkPalette
            // Match the system bar style to the active theme.
            SideEffect {
                val style = if (isLight) {
                    SystemBarStyle.light(0, 0)
                } else {
                    SystemBarStyle.dark(0)
                }
                enableEdgeToEdge(style, style)
            }
            // The Material color scheme starts from the light or dark defaults, and the listed
            // roles are replaced by palette colors. Roles not listed keep the Material defaults.
            MaterialTheme(
                colorScheme = (if (isLight) lightColorScheme() else darkColorScheme()).copy(
                    primary = palette.accent,
                    background = palette.bg,
                    onBackground = palette.text,
                    surface = palette.card,
                    onSurface = palette.text,
                    error = palette.danger,
                ),
            ) {
                // Screens read LocalPalette.current, so providing it here makes every screen
                // follow the theme toggle.
                CompositionLocalProvider(LocalPalette provides palette) {
                    // Sets the default text color and the Manrope font for every Text that does
                    // not override them.
                    ProvideTextStyle(TextStyle(color = palette.text, fontFamily = Manrope)) {
                        Box(Modifier.fillMaxSize().background(palette.bg)) {
                            // onThemeChange writes both places, so the theme survives leaving the
                            // activity as long as Storage keeps the value.
                            AppRoot(
                                storage = storage,
                                onThemeChange = {
                                    isLight = it
                                    storage.lightTheme = it
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Матрица серой гаммы.
private val GREYSCALE = ColorMatrix(
    floatArrayOf(
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0.13f, 0.43f, 0.04f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    )
)

/**
 * Owns every piece of app state and picks the screen. Each state is remembered once for this
 * composition. Local wrapper functions close over those states, so callbacks only pass the
 * argument that changes, such as a URL or a server list. Navigation is a plain write to screen.
 * Most helpers launch on scope, the composition's coroutine scope, so their work is cancelled if
 * AppRoot leaves composition.
 */
@Composable
fun AppRoot(storage: Storage, onThemeChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept as a MutableState too, so the helpers below can run on it.
    val vpnStateHolder = ZalveLorService.state.collectAsStateWithLifecycle()
    val vpnState by vpnStateHolder
    val screenState = remember { mutableStateOf(Screen.MAIN) }
    var screen by screenState
    // The subscription and the selected server are read from storage only when AppRoot first
    // composes. After that, the helpers keep the state and storage in step.
    val subscriptionState = remember { mutableStateOf(storage.loadSubscription()) }
    var subscription by subscriptionState
    val selectedState = remember { mutableStateOf(storage.selectedServer) }
    var selectedServer by selectedState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val pingingState = remember { mutableStateOf(false) }
    val pinging by pingingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Results are keyed by server name. This is a SnapshotStateMap, so writes from the ping
    // coroutine recompose every reader.
    val pings = remember { mutableStateMapOf<String, Long?>() }
    // Данные аккаунта: есть ли сессия, сам аккаунт, его устройства и история.
    val api = remember { ApiClient(context) }
    // hasSession starts from the client's own flag. After that it is set by onLogin and cleared by
    // endSession.
    val hasSessionState = remember { mutableStateOf(api.hasSession) }
    var hasSession by hasSessionState
    val accountState = remember { mutableStateOf<Account?>(null) }
    val account by accountState
    // A null devices list means it has not been loaded yet, which hides the device count. The
    // history list starts empty.
    val devicesState = remember { mutableStateOf<List<AccountDevice>?>(null) }
    val devices by devicesState
    val historyState = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    val history by historyState
    // accountBusy stops a second accountAction from starting while one runs, and it drives the
    // cabinet's busy state.
    val accountBusyState = remember { mutableStateOf(false) }
    val accountBusy by accountBusyState
    val accountErrorState = remember { mutableStateOf<String?>(null) }
    var accountError by accountErrorState
    val signUpState = remember { mutableStateOf(false) }
    var signUp by signUpState
    // Filled with the cabinet's remaining days when top-up opens, and shown on the amount screen.
    var topUpDaysLeft by remember { mutableStateOf(0) }
    // Сумма для «страницы оплаты».
    val pendingPayState = remember { mutableStateOf(0) }
    var pendingPay by pendingPayState

    // Thin wrappers over the top-level helpers, binding every shared state so that callers pass
    // only what changes.
    fun ping(servers: List<Server>) = pingServers(pings, scope, pingingState, servers)
    fun load(url: String) = loadAndSaveSubscription(
        scope, loadingState, errorState, storage, context, subscriptionState, selectedState,
        pings, pingingState, screenState, url,
    )
    fun endSession() = endSession(
        api, hasSessionState, accountState, devicesState, historyState, storage, pings, context,
        vpnStateHolder, subscriptionState, selectedState, screenState,
    )
    fun refreshAccount() = refreshAccount(
        api, scope, accountErrorState, accountState, subscriptionState, loadingState, errorState,
        storage, context, selectedState, pings, pingingState, screenState, vpnStateHolder,
        devicesState, historyState, hasSessionState,
    )
    // Runs one account request through accountAction. The action's returned Account, if any, is
    // applied, and then devices and history are reloaded.
    fun accountAction(action: suspend () -> Account?) = accountAction(
        scope, accountBusyState, accountErrorState, api, accountState, subscriptionState,
        loadingState, errorState, storage, context, selectedState, pings, pingingState,
        screenState, vpnStateHolder, devicesState, historyState, hasSessionState, action,
    )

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

    // A non-null value shows UpdateDialog, and dismissing sets it back to null.
    var updateInfo by remember { mutableStateOf<AppUpdate?>(null) }

    updateInfo?.let { update ->
        UpdateDialog(update) { updateInfo = null }
    }

    // Обновление приложения: при запуске проверяем новую версию (если авто-проверка включена)
    // и показываем каждую версию только один раз.
    LaunchedEffect(Unit) {
        // The update check runs only when autoCheck is on. Any failure is swallowed by runCatching
        // and simply shows no dialog. announcedCode is stored before the dialog appears, so each
        // version is shown once even if it is dismissed. For example, a check returning 42 with 41
        // stored saves 42 and shows the dialog; the next launch finds 42 equal to 42 and stays
        // quiet.
        val updater = Updater(context)
        if (!updater.autoCheck) return@LaunchedEffect
        val info = runCatching { updater.check() }.getOrNull()
        if (info != null && info.versionCode != updater.announcedCode) {
            updater.announcedCode = info.versionCode
            updateInfo = info
        }
    }

    // Один раз при запуске: запрос уведомлений, обновление устаревшей подписки, иначе пинг серверов.
    LaunchedEffect(Unit) {
        // The notification permission is requested on Android 13 and later at every launch, and
        // the result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Without a stored subscription nothing happens here. With one, it counts as stale once
        // more than updateIntervalHours has passed since updatedAtMillis, and a stale one is
        // reloaded. For example, with a 24-hour interval, an update 25 hours ago means 90,000,000
        // > 86,400,000, so the subscription is reloaded; an update 2 hours ago means only a ping.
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
        // Runs on every resume, including the first, so at startup it runs alongside the launch
        // effect above. The empty onPauseOrDispose is the closing block LifecycleResumeEffect
        // requires.
        refreshAccount()
        onPauseOrDispose {}
    }

    // «Назад» с дочернего экрана ведёт на родительский.
    BackHandler(enabled = screen != Screen.MAIN) {
        // Maps each child screen to its parent: TOP_UP goes to CABINET, PAY_TOP_UP to TOP_UP, APPS
        // and SITES to SETTINGS, and every other screen to MAIN. On MAIN the handler is disabled,
        // so the system handles back as usual.
        screen = if (screen == Screen.TOP_UP) Screen.CABINET
        else if (screen == Screen.PAY_TOP_UP) Screen.TOP_UP
        else if (screen == Screen.APPS || screen == Screen.SITES) Screen.SETTINGS
        else Screen.MAIN
    }

    // Exactly one screen is composed at a time. A screen leaving this when also loses its
    // remembered local state.
    when (screen) {
        Screen.MAIN -> {
            // Copied into locals because delegated properties cannot be smart-cast, and the null
            // checks below rely on smart casts.
            val sub = subscription
            val acc = account
            // Сессия есть, но данные аккаунта ещё не загружены и подписки нет — экран ожидания.
            if (hasSession && acc == null && sub == null) {
                SessionLoadingScreen(
                    error = accountError,
                    onRetry = { refreshAccount() },
                    onLogout = { endSession() },
                )
            } else if (sub == null) {
                // onImport loads the account's subscription URL when there is one. Without a URL
                // it refreshes the account instead, which can bring one through applyAccount.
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
                    // The trial and login buttons both open LOGIN. signUp decides the mode: true
                    // makes LoginScreen register, and later makes fetchAccountWithTrial start a
                    // trial.
                    WelcomeScreen(
                        { signUp = true; screen = Screen.LOGIN },
                        { screen = Screen.IMPORT },
                        { signUp = false; screen = Screen.LOGIN },
                    )
                }
            } else {
                // Used whenever a subscription exists, with or without an account. Connect goes
                // through the VPN permission check first. Selecting a server saves it and may
                // reconnect. Refresh reloads from the subscription's own URL.
                MainScreen(
                    account = acc,
                    deviceCount = devices?.size,
                    onOpenCabinet = { screen = Screen.CABINET },
                    subscription = sub,
                    selectedName = selectedServer,
                    vpnState = vpnState,
                    pings = pings,
                    pinging = pinging,
                    loading = loading,
                    error = error,
                    onOpenSettings = { screen = Screen.SETTINGS },
                    onConnect = { connectOrRequest(context, vpnLauncher, errorState) },
                    onDisconnect = {
                        context.startService(ZalveLorService.stopIntent(context))
                    },
                    onPing = { ping(sub.servers) },
                    onRefresh = { load(sub.url) },
                    onSelect = { server ->
                        selectServer(storage, selectedState, vpnStateHolder, context, server)
                    },
                )
            }
        }

        // onBack clears the error so an import failure does not follow the user to MAIN. A
        // successful load moves to MAIN from inside loadAndSaveSubscription.
        Screen.IMPORT -> ImportScreen(
            loading = loading,
            error = error,
            onSubmit = { link -> load(link) },
            onBack = { error = null; screen = Screen.MAIN },
        )

        Screen.APPS -> AppsScreen(storage) { screen = Screen.SETTINGS }

        Screen.SITES -> SitesScreen(storage) { screen = Screen.SETTINGS }

        // On login, hasSession is set and MAIN shown before the account fetch finishes. With no
        // account and no subscription yet, MAIN shows SessionLoadingScreen until accountAction
        // applies the result.
        Screen.LOGIN -> LoginScreen(
            api = api,
            signUp = signUp,
            onSignUpChange = { signUp = it },
            onBack = { screen = Screen.MAIN },
            onLogin = {
                hasSession = true
                screen = Screen.MAIN
                accountAction { fetchAccountWithTrial(api, signUpState) }
            },
        )

        Screen.CABINET -> {
            // The cabinet needs a loaded account. Without one, this pass of AppRoot draws nothing
            // further.
            val acc = account ?: return
            CabinetScreen(
                account = acc,
                devices = devices ?: emptyList(),
                history = history,
                busy = accountBusy,
                message = accountError,
                onBack = { screen = Screen.MAIN },
                onTopup = { topUpDaysLeft = it; screen = Screen.TOP_UP },
                onStartTrial = { accountAction { startTrialAccount(api) } },
                onRenew = { accountAction { renewAccount(api) } },
                onBuyDevice = { accountAction { buyDeviceAccount(api) } },
                onRemoveDevice = { device ->
                    accountAction { deleteAccountDevice(api, device) }
                },
                onApplyPromo = { code ->
                    accountAction { redeemPromoCode(api, code) }
                },
                onLogout = {
                    scope.launch {
                        // Logout is launched directly instead of through accountAction, so the
                        // busy flag neither blocks it nor shows it.
                        logoutSession(
                            api, hasSessionState, accountState, devicesState, historyState, storage,
                            pings, context, vpnStateHolder, subscriptionState, selectedState, screenState,
                        )
                    }
                },
                onTestExpire = {
                    accountAction { testExpireAccount(api) }
                },
                onDeleteAccount = {
                    scope.launch {
                        // resetTestSession reports its own API errors through accountErrorState,
                        // which the cabinet shows as its message.
                        resetTestSession(
                            api, hasSessionState, accountState, devicesState, historyState, storage,
                            pings, context, vpnStateHolder, subscriptionState, selectedState, screenState,
                            accountErrorState,
                        )
                    }
                },
            )
        }

        // The amount is shown only while an account is loaded. After the simulated payment, the
        // screen returns to CABINET first, and topUpAccount then reads pendingPayState. The
        // cabinet shows the busy bar while the top-up runs.
        Screen.PAY_TOP_UP -> {
            // Заглушка оплаты: после «оплаты» выбранной суммы пополняем баланс.
            val rub = account?.let { pendingPay } ?: return
            FakePaymentScreen(
                title = "Пополнение баланса",
                amount = rub,
                onBack = { screen = Screen.TOP_UP },
                onPaid = {
                    screen = Screen.CABINET
                    accountAction { topUpAccount(api, pendingPayState) }
                },
            )
        }

        // onProceed only stores the validated amount and opens the payment screen. No request is
        // made yet.
        Screen.TOP_UP -> TopUpScreen(
            currentDays = topUpDaysLeft,
            onBack = { screen = Screen.CABINET },
            onProceed = { rub ->
                // Не пополняем сразу: сначала «страница оплаты».
                pendingPay = rub
                screen = Screen.PAY_TOP_UP
            },
        )

        // Leaving an imported subscription is offered only without an account session. Accounts
        // sign out from the cabinet instead.
        Screen.SETTINGS -> {
            // Выйти из импортированной подписки можно только без сессии аккаунта.
            val canLogout = subscription != null && !hasSession
            SettingsScreen(
                storage = storage,
                canLogout = canLogout,
                onBack = { screen = Screen.MAIN },
                onThemeChange = onThemeChange,
                onOpenApps = { screen = Screen.APPS },
                onOpenSites = { screen = Screen.SITES },
                onLogout = {
                    logout(context, storage, pings, vpnStateHolder, subscriptionState, selectedState, screenState)
                },
            )
        }
    }
}

/**
 * Accessors that read or write the value of a passed state. Through them the top-level helpers,
 * which run outside composition, update what AppRoot shows.
 */
private fun readScreen(state: MutableState<Screen>): Screen = state.value
private fun writeScreen(state: MutableState<Screen>, screen: Screen) { state.value = screen }

private fun readSubscription(state: MutableState<Subscription?>): Subscription? = state.value
private fun writeSubscription(state: MutableState<Subscription?>, s: Subscription?) { state.value = s }

private fun readSelected(state: MutableState<String?>): String? = state.value
private fun writeSelected(state: MutableState<String?>, s: String?) { state.value = s }

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readPinging(state: MutableState<Boolean>): Boolean = state.value
private fun writePinging(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readError(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, s: String?) { state.value = s }

private fun readSignedIn(state: MutableState<Boolean>): Boolean = state.value
private fun writeSignedIn(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readAccount(state: MutableState<Account?>): Account? = state.value
private fun writeAccount(state: MutableState<Account?>, a: Account?) { state.value = a }

private fun readDevices(state: MutableState<List<AccountDevice>?>): List<AccountDevice>? = state.value
private fun writeDevices(state: MutableState<List<AccountDevice>?>, list: List<AccountDevice>?) { state.value = list }

private fun readHistory(state: MutableState<List<HistoryItem>>): List<HistoryItem> = state.value
private fun writeHistory(state: MutableState<List<HistoryItem>>, list: List<HistoryItem>) { state.value = list }

private fun readVpnState(state: State<VpnState>): VpnState = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readName(state: MutableState<String>): String = state.value

internal fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, n: Int) { state.value = n }

internal fun readPage(state: MutableState<Int>): Int = state.value
private fun writePage(state: MutableState<Int>, p: Int) { state.value = p }

/**
 * Локальный пинг всех серверов подписки.
 * Результат пишется в [pings] по имени сервера — UI перерисовывается.
 */
private fun pingServers(
    pings: SnapshotStateMap<String, Long?>,
    scope: CoroutineScope,
    pingingState: MutableState<Boolean>,
    servers: List<Server>,
) {
    // A call made while a run is in progress returns without doing anything. That includes the
    // call that follows a subscription load.
    if (readPinging(pingingState)) return
    writePinging(pingingState, true)
    // Old results are cleared before measuring, so rows show progress or nothing until their new
    // result arrives.
    pings.clear()
    scope.launch {
        try {
            // The callback stores each result under the server's name as it arrives, so rows
            // update one by one.
            TcpPing.measureAll(servers) { server, ms -> pings[server.name] = ms }
        } finally {
            // The flag is lowered in finally, so a failed or cancelled run does not block later
            // pings.
            writePinging(pingingState, false)
        }
    }
}

/**
 * Загружает подписку по ссылке [url], сохраняет её, при необходимости выбирает
 * первый сервер и пингует серверы.
 */
private fun loadAndSaveSubscription(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    storage: Storage,
    context: Context,
    subscriptionState: MutableState<Subscription?>,
    selectedState: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pingingState: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    url: String,
) {
    // loading is raised before the coroutine starts. That disables buttons at once and makes
    // applyAccount skip a second load that would otherwise start now.
    writeLoading(loadingState, true)
    writeError(errorState, null)
    scope.launch {
        try {
            // Only the download and parse run on the IO dispatcher. Saving and state updates
            // continue on the scope's own dispatcher.
            val sub = withContext(Dispatchers.IO) { loadSubscription(context, url) }
            // The subscription is saved before the state changes, so storage already holds it when
            // the UI switches to it.
            storage.saveSubscription(sub)
            writeSubscription(subscriptionState, sub)
            // An existing selection is kept if the new list still has a server with that name;
            // otherwise the first server is chosen and saved. For example, with "de-1" selected,
            // the list [nl-1, de-1] keeps de-1 and [nl-1] selects nl-1. An empty list makes
            // first() throw, and the catch below shows that message.
            if (sub.servers.none { it.name == readSelected(selectedState) }) {
                writeSelected(selectedState, sub.servers.first().name)
                storage.selectedServer = readSelected(selectedState)
            }
            // The servers just loaded are pinged, subject to the guard in pingServers.
            pingServers(pings, scope, pingingState, sub.servers)
            // A successful load leaves the import screen for MAIN. On any other screen the user
            // stays where they are.
            if (readScreen(screenState) == Screen.IMPORT) writeScreen(screenState, Screen.MAIN)
        } catch (e: Exception) {
            // Any exception becomes the error text, with a fixed fallback when it has no message.
            writeError(errorState, e.message ?: "Не удалось загрузить подписку")
        } finally {
            writeLoading(loadingState, false)
        }
    }
}

/** Запускает VPN-сервис. */
private fun startVpn(context: Context) {
    context.startForegroundService(Intent(context, ZalveLorService::class.java))
}

/** Останавливает VPN, только если он не отключён. */
private fun stopVpnIfRunning(context: Context, vpnState: State<VpnState>) {
    if (readVpnState(vpnState) !is VpnState.Disconnected) {
        context.startService(ZalveLorService.stopIntent(context))
    }
}

/**
 * Полный сброс подписки: VPN остановлен, подписка
 * удалена, выбор сервера и пинги очищены.
 */
private fun dropSubscription(
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    subscriptionState: MutableState<Subscription?>,
    selectedState: MutableState<String?>,
) {
    // The VPN is stopped before the stored subscription is removed. Storage, state, the selection
    // and pings are then all cleared together.
    stopVpnIfRunning(context, vpnState)
    storage.removeSubscription()
    writeSubscription(subscriptionState, null)
    writeSelected(selectedState, null)
    pings.clear()
}

/** Применяет данные аккаунта: подгружает подписку / сбрасывает её. */
private fun applyAccount(
    accountState: MutableState<Account?>,
    subscriptionState: MutableState<Subscription?>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    storage: Storage,
    context: Context,
    selectedState: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pingingState: MutableState<Boolean>,
    screenState: MutableState<Screen>,
    vpnState: State<VpnState>,
    account: Account,
) {
    // The account is written first, so screens reading it update even when nothing else changes.
    writeAccount(accountState, account)
    val url = account.subscriptionUrl
    if (account.active && url != null) {
        // A load starts only when the account's URL differs from the current subscription's and no
        // load is running. For example, if the same URL is already stored nothing happens, and a
        // new URL triggers a reload.
        if (readSubscription(subscriptionState)?.url != url && !readLoading(loadingState)) {
            loadAndSaveSubscription(
                scope, loadingState, errorState, storage, context, subscriptionState, selectedState,
                pings, pingingState, screenState, url,
            )
        }
    } else if (readSubscription(subscriptionState) != null) {
        // Аккаунт неактивен или без ссылки на подписку — сбрасываем её.
        dropSubscription(storage, pings, context, vpnState, subscriptionState, selectedState)
    }
}

/**
 * Завершает сессию аккаунта: очищает сессию клиента, данные аккаунта,
 * устройства, историю и подписку, затем возвращает на главный экран.
 */
internal fun endSession(
    api: ApiClient,
    signedInState: MutableState<Boolean>,
    accountState: MutableState<Account?>,
    devicesState: MutableState<List<AccountDevice>?>,
    historyState: MutableState<List<HistoryItem>>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    subscriptionState: MutableState<Subscription?>,
    selectedState: MutableState<String?>,
    screenState: MutableState<Screen>,
) {
    // The client session is cleared first, so a later refreshAccount sees no session and does not
    // fetch again. The screen goes back to MAIN last.
    api.clearSession()
    writeSignedIn(signedInState, false)
    writeAccount(accountState, null)
    writeDevices(devicesState, null)
    writeHistory(historyState, emptyList())
    dropSubscription(storage, pings, context, vpnState, subscriptionState, selectedState)
    writeScreen(screenState, Screen.MAIN)
}

// The coroutine-driven account helpers: refreshing the account data and running a guarded
// account action.
private fun refreshAccount(
    api: ApiClient,
    scope: CoroutineScope,
    accountError: MutableState<String?>,
    account: MutableState<Account?>,
    subscription: MutableState<Subscription?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    storage: Storage,
    context: Context,
    chosenServer: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pinging: MutableState<Boolean>,
    view: MutableState<Screen>,
    vpnState: State<VpnState>,
    devices: MutableState<List<AccountDevice>?>,
    payments: MutableState<List<HistoryItem>>,
    hasToken: MutableState<Boolean>
) {
    // Without a session there is nothing to fetch. A 401 met elsewhere (the background check)
    // has already dropped the token; the session shown here ends too.
    if (!api.hasSession) {
        // endSession runs only if the UI still thinks it is signed in. Otherwise there is nothing
        // to undo.
        if (readSignedIn(hasToken)) endSession(api, hasToken, account, devices, payments, storage, pings, context, vpnState, subscription, chosenServer, view)
        return
    }
    // The old account error is cleared before the request, so SessionLoadingScreen returns to its
    // spinner on retry.
    writeError(accountError, null)
    scope.launch {
        try {
            // The account is applied before devices and history are fetched, so a subscription
            // load can start without waiting for them.
            val me = api.me()
            applyAccount(account, subscription, loading, scope, error, storage, context, chosenServer, pings, pinging, view, vpnState, me)
            // Devices and history are fetched one after the other, and a failure in devices skips
            // history.
            writeDevices(devices, api.devices())
            writeHistory(payments, api.history())
        } catch (e: ApiException) {
            // A 401 ends the whole session. Any other ApiException shows its message, and other
            // exceptions are not caught here.
            if (e.status == 401) {
                endSession(api, hasToken, account, devices, payments, storage, pings, context, vpnState, subscription, chosenServer, view)
            } else {
                writeError(accountError, e.message)
            }
        }
    }
}

/**
 * Runs one account request at a time. The busy flag blocks overlapping calls. The action's Account
 * result is applied, then devices and history are reloaded, and a 401 ends the session. busy is
 * lowered in finally on every outcome.
 */
private fun accountAction(
    scope: CoroutineScope,
    accountBusy: MutableState<Boolean>,
    accountError: MutableState<String?>,
    api: ApiClient,
    account: MutableState<Account?>,
    subscription: MutableState<Subscription?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    storage: Storage,
    context: Context,
    chosenServer: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pinging: MutableState<Boolean>,
    view: MutableState<Screen>,
    vpnState: State<VpnState>,
    devices: MutableState<List<AccountDevice>?>,
    payments: MutableState<List<HistoryItem>>,
    hasToken: MutableState<Boolean>,
    action: suspend () -> Account?
) {
    // A call that arrives while busy is dropped rather than queued.
    if (readBusy(accountBusy)) return
    writeBusy(accountBusy, true)
    writeError(accountError, null)
    scope.launch {
        try {
            // A null result means there is no account to apply, as with deleting a device. In that
            // case only the lists below are reloaded.
            action()?.let {
                applyAccount(account, subscription, loading, scope, error, storage, context, chosenServer, pings, pinging, view, vpnState, it)
            }
            // The lists are reloaded only while the client still holds a session.
            if (api.hasSession) {
                writeDevices(devices, api.devices())
                writeHistory(payments, api.history())
            }
        } catch (e: ApiException) {
            // 401 handling matches refreshAccount: the session ends. Any other API failure becomes
            // the cabinet message.
            if (e.status == 401) {
                endSession(api, hasToken, account, devices, payments, storage, pings, context, vpnState, subscription, chosenServer, view)
            } else {
                writeError(accountError, e.message)
            }
        } finally {
            writeBusy(accountBusy, false)
        }
    }
}

// Helper functions behind the app root's actions (logout, refresh, connect and server
// selection) and the main screen composable with its server list.
internal suspend fun refreshAll(
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    // loading covers the account part. The final server reload runs after the flag is lowered.
    loading.value = true
    error.value = null
    // The subscription is loaded from the URL the account reports. A null URL makes the !! throw
    // inside runCatching, so it reaches onFailure as an error message just like a failed download.
    val sub = runCatching { loadSubscription(context, client.me().subscriptionUrl!!) }
    sub.onSuccess { s ->
        writeSubscription(subscription, s)
        pings.clear()
    }.onFailure { e ->
        error.value = e.message
    }
    // The account is fetched a second time. If it is inactive, the VPN is stopped and the
    // subscription cleared, which also removes a subscription that was just loaded above.
    val acc = runCatching { client.me() }
    acc.onSuccess { a ->
        account.value = a
        accountError.value = null
        if (!a.active) {
            if (vpnState.value !is VpnState.Disconnected) {
                context.startService(ZalveLorService.stopIntent(context))
            }
            storage.removeSubscription()
            writeSubscription(subscription, null)
            selectedServer.value = null
        }
    }.onFailure { e ->
        accountError.value = e.message
    }
    // The device count is refreshed only while a subscription remains. A failed fetch leaves the
    // old count.
    if (subscription.value != null) {
        runCatching { client.devices() }.onSuccess { d ->
            deviceCount.value = d.size
        }
    } else {
        deviceCount.value = null
    }
    loading.value = false
    if (subscription.value == null) return
    // The server list is reloaded from the current subscription's URL and copied into it, keeping
    // its other fields.
    val result = runCatching { loadSubscription(context, subscription.value!!.url).servers }
    result.onSuccess { s ->
        val p = subscription.value!!
        writeSubscription(subscription, p.copy(servers = s))
        pings.clear()
    }.onFailure { e ->
        error.value = e.message
    }
}

internal suspend fun refreshServers(
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    screen: MutableState<Screen>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    loading.value = true
    error.value = null
    val acc = runCatching { client.me() }
    acc.onSuccess { a ->
        account.value = a
        accountError.value = null
        // onSuccess is inline, so this return leaves refreshServers itself. An inactive account
        // stops the VPN, clears the subscription, goes back to MAIN and skips the server reload.
        if (!a.active) {
            if (vpnState.value !is VpnState.Disconnected) {
                context.startService(ZalveLorService.stopIntent(context))
            }
            storage.removeSubscription()
            writeSubscription(subscription, null)
            selectedServer.value = null
            writeScreen(screen, Screen.MAIN)
            loading.value = false
            return
        }
    }.onFailure { e ->
        accountError.value = e.message
    }
    // The server reload runs even when the account fetch failed. The servers replace the current
    // list and the pings are cleared.
    val result = runCatching { loadSubscription(context, subscription.value!!.url).servers }
    result.onSuccess { servers ->
        val p = subscription.value!!
        writeSubscription(subscription, p.copy(servers = servers))
        pings.clear()
    }.onFailure { e ->
        error.value = e.message
    }
    loading.value = false
}

private fun appUpdateOf(state: MutableState<AppUpdate?>): AppUpdate? = state.value

/**
 * A local reset for a subscription imported by link. It takes the same steps as dropSubscription,
 * then goes back to MAIN, and it does not touch any account session.
 */
private fun logout(
    context: Context,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    vpnState: State<VpnState>,
    subscription: MutableState<Subscription?>,
    selectedServer: MutableState<String?>,
    screen: MutableState<Screen>,
) {
    if (vpnState.value !is VpnState.Disconnected) {
        context.startService(ZalveLorService.stopIntent(context))
    }
    storage.removeSubscription()
    writeSubscription(subscription, null)
    writeSelected(selectedServer, null)
    pings.clear()
    writeScreen(screen, Screen.MAIN)
}

private fun launchRefreshAll(
    scope: CoroutineScope,
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    scope.launch {
        refreshAll(client, subscription, account, accountError, deviceCount, storage,
            pings, context, vpnState, loading, error, selectedServer)
    }
}

private fun launchRefreshServers(
    scope: CoroutineScope,
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    screen: MutableState<Screen>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    scope.launch {
        refreshServers(client, subscription, account, accountError, deviceCount,
            storage, pings, context, vpnState, screen, loading, error,
            selectedServer)
    }
}

private fun connectOrRequest(
    context: Context,
    permission: ManagedActivityResultLauncher<Intent, *>,
    error: MutableState<String?>,
) {
    // The old error is cleared first, so a past failure does not stay on screen during a new
    // attempt.
    error.value = null
    // VpnService.prepare returns null when the app is already allowed to run a VPN, and then the
    // service starts directly. Otherwise the system consent screen opens, and vpnLauncher starts
    // the VPN or shows an error depending on the answer.
    val intent = VpnService.prepare(context)
    if (intent != null) {
        permission.launch(intent)
    } else {
        startVpn(context)
    }
}

private fun selectServer(
    storage: Storage,
    selectedServer: MutableState<String?>,
    vpnState: State<VpnState>,
    context: Context,
    server: Server,
) {
    // The choice is written to state and storage at once. While connecting or disconnected only
    // the choice is saved, and the next connect uses it.
    selectedServer.value = server.name
    storage.selectedServer = server.name
    // Switching servers while connected reconnects through the chosen server.
    if (vpnState.value is VpnState.Connected) startVpn(context)
}

/**
 * Wraps mainScreenContent in a lazy list. It needs a subscription with at least one server,
 * because current falls back to the first one.
 */
@Composable
private fun MainScreen(
    account: Account?,
    deviceCount: Int?,
    onOpenCabinet: () -> Unit,
    subscription: Subscription,
    selectedName: String?,
    vpnState: VpnState,
    pings: Map<String, Long?>,
    pinging: Boolean,
    loading: Boolean,
    error: String?,
    onOpenSettings: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onPing: () -> Unit,
    onRefresh: () -> Unit,
    onSelect: (Server) -> Unit,
) {
    val p = LocalPalette.current
    // A selected name that is missing or null falls back to the first server, and that server is
    // the one shown under the owl.
    val current = subscription.servers.find { it.name == selectedName }
        ?: subscription.servers.first()
    // The padding is given as contentPadding so that the list can still scroll right to its edges.
    LazyColumn(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        mainScreenContent(subscription, account, vpnState, current, deviceCount, p, pings,
            pinging, loading, error, onConnect, onDisconnect, onOpenCabinet, onOpenSettings,
            onPing, onRefresh, onSelect)
    }
}

// Builds the scrollable list content of the main screen: header, owl block,
// error line, account or usage card, server actions and the server rows.
fun LazyListScope.mainScreenContent(
    subscription: Subscription,
    account: Account?,
    state: VpnState,
    server: Server,
    accountDeviceCount: Int?,
    palette: Palette,
    pings: Map<String, Long?>,
    pinging: Boolean,
    refreshing: Boolean,
    errorText: String?,
    onOwl: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenSettings: () -> Unit,
    onPing: () -> Unit,
    onRefresh: () -> Unit,
    onSelectServer: (Server) -> Unit,
) {
    // The subscription's title is shown, or the app name when it has none, cut to one line with an
    // ellipsis.
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                subscription.title ?: "ZalveLor Plus",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The account shortcut appears only when signed in.
            if (account != null) {
                TextButton(onClick = onOpenAccount) {
                    Text("Аккаунт", fontWeight = FontWeight.SemiBold)
                }
            }
            IconTile(R.drawable.ic_settings, "Настройки", onOpenSettings)
        }
    }
    // onOwl is the connect action passed from MainScreen.
    item { OwlBlock(state, server, onOwl, onDisconnect) }

    if (errorText != null) {
        item {
            Text(
                errorText,
                modifier = Modifier.fillMaxWidth(),
                color = palette.danger,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // When an account exists its card replaces the usage card. Without one, UsageCard may draw
    // nothing at all.
    item {
        if (account != null) {
            AccountCard(account, accountDeviceCount, onOpenAccount)
        } else {
            UsageCard(subscription)
        }
    }

    item {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Серверы", modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Each action is disabled while its own work runs, and its label changes to show
            // progress.
            SmallAction(
                R.drawable.ic_ping, if (pinging) "Проверка…" else "Пинг",
                enabled = !pinging, onClick = onPing,
            )
            SmallAction(
                R.drawable.ic_refresh, if (refreshing) "Загрузка…" else "Обновить",
                enabled = !refreshing, onClick = onRefresh,
            )
        }
    }

    // Rows are keyed by server name. Names must be unique within a subscription, because
    // LazyColumn rejects duplicate keys.
    items(subscription.servers, key = { it.name }) { s ->
        serverRow(s, subscription.servers, server, pings, pinging, state, onSelectServer)
    }
}

// Draws one server row of the list through MainScreenItemContent.
@Composable
private fun LazyItemScope.serverRow(
    server: Server,
    servers: List<Server>,
    selected: Server,
    pings: Map<String, Long?>,
    pinging: Boolean,
    state: VpnState,
    onSelect: (Server) -> Unit,
) = MainScreenItemContent(servers, selected, pings, pinging, state, onSelect)(this, servers.indexOf(server))

/**
 * The round connect button with its status lines. Connected shows a steady glow, a colored image
 * and an accent border. Connecting pulses the glow, shows a spinner and ignores taps. Disconnected
 * and Failed show a greyscale image and no glow. A tap disconnects when connected and connects
 * otherwise.
 */
@Composable
fun OwlBlock(
    state: VpnState,
    server: Server,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val p = LocalPalette.current
    val connected = state is VpnState.Connected
    val busy = state is VpnState.Connecting
    val pulse = rememberInfiniteTransition(label = "glow")
    // Glow runs from 0.35 to 1 over 900 ms and back, without stopping.
    val glow by pulse.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "glow",
    )
    val glowAlpha = when {
        connected -> 0.55f
        // While connecting the alpha follows the pulse, 0.55 × 0.35 ≈ 0.19 up to 0.55. It holds at
        // 0.55 when connected and is 0 otherwise.
        busy -> 0.55f * glow
        else -> 0f
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            // Мягкое свечение за кнопкой.
            Canvas(Modifier.fillMaxSize()) {
                if (glowAlpha > 0f) {
                    // The gradient stays solid accent up to 70% of the radius and fades to
                    // transparent at the edge. The radius is half the shorter side of the 280 dp
                    // box.
                    drawCircle(Brush.radialGradient(
                        0.7f to p.accent.copy(alpha = glowAlpha),
                        1f to Color.Transparent,
                        radius = size.minDimension / 2f,
                    ))
                }
            }
            // The inner circle is 232 dp, leaving room for the glow around it. Its backdrop uses
            // DarkPalette.bg whatever the theme.
            Box(
                Modifier
                    .size(232.dp)
                    .clip(CircleShape)
                    .background(DarkPalette.bg)
                    .border(3.dp, if (connected || busy) p.accent else p.line, CircleShape)
                    .clickable(enabled = !busy) { if (connected) onDisconnect() else onConnect() },
                contentAlignment = Alignment.Center,
            ) {
                // Лого обрезано по кругу (ContentScale.Crop) и чуть увеличено.
                // Пока нет ни подключения, ни попытки подключиться — в чёрно-белом.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = if (connected) "Отключить VPN" else "Подключить VPN",
                    modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = 1.24f; scaleY = 1.24f },
                    contentScale = ContentScale.Crop,
                    colorFilter = if (connected || busy) null
                        else ColorFilter.colorMatrix(GREYSCALE),
                )
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(72.dp), color = p.accent,
                    )
                }
            }
        }
        // Failed gets the danger color, Connected gets the accent, and the rest use normal text.
        Text(
            when (state) {
                VpnState.Disconnected -> "Отключено"
                VpnState.Connecting -> "Подключение…"
                is VpnState.Connected -> "Защищено"
                is VpnState.Failed -> "Ошибка подключения"
            },
            color = when (state) {
                is VpnState.Connected -> p.accent
                is VpnState.Failed -> p.danger
                else -> p.text
            },
            fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
        )
        // When connected this shows the server name and the elapsed time. When failed it shows the
        // error message from the state.
        Text(
            when (state) {
                is VpnState.Connected ->
                    "${server.title().name} · ${rememberElapsed(state.sinceMillis)}"
                is VpnState.Failed -> state.message
                VpnState.Connecting -> server.title().name
                VpnState.Disconnected -> "Нажмите на сову, чтобы подключиться"
            },
            color = p.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // SpeedLine is composed only while connected, so its polling starts on connect and is
        // cancelled when the connection ends.
        if (connected) SpeedLine()
    }
}

private fun readTrafficTotals(): Pair<Long, Long> {
    // These are device-wide totals, received then sent, so the rate covers all traffic and not
    // only the tunnel.
    return TrafficStats.getTotalRxBytes() to TrafficStats.getTotalTxBytes()
}

/** Down and up rate under the owl, from the device's traffic totals once a second. */
@Composable
fun SpeedLine() {
    val p = LocalPalette.current
    var text by remember { mutableStateOf("") }
    // The first reading is taken immediately and the first rate about a second later, so the line
    // stays hidden for that first second.
    LaunchedEffect(Unit) {
        var last = readTrafficTotals()
        while (true) {
            delay(1000)
            val now = readTrafficTotals()
            // A total of -1 is unsupported, and then no rate is shown.
            text = if (minOf(now.first, now.second, last.first, last.second) < 0) ""
            else "↓ ${rate(now.first - last.first)} · ↑ ${rate(now.second - last.second)}"
            // Each rate is the difference between two readings about one second apart. For
            // example, a received delta of 2,621,440 bytes shows as 2.5 МБ/с.
            last = now
        }
    }
    // An empty text, before the first tick or when totals are unsupported, hides the line.
    if (text.isNotEmpty()) Text(text, color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Divides by 1,048,576 and keeps one decimal. Locale.ROOT always uses a dot as the decimal
 * separator.
 */
private fun rate(bytes: Long): String = String.format(Locale.ROOT, "%.1f МБ/с", bytes / 1_048_576.0)

@Composable
private fun rememberElapsed(sinceMillis: Long): String {
    // now is updated once per second, which recomposes the caller. Keying the effect on
    // sinceMillis restarts the ticker for a new connection.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick once per second so the elapsed time keeps updating.
    LaunchedEffect(sinceMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Negative spans, such as a start time ahead of the clock, show as zero. For example, 3725
    // seconds formats as 01:02:05. Hours do not wrap, so 100 hours shows as 100:00:00.
    val s = ((now - sinceMillis) / 1000).coerceAtLeast(0)

    return "%02d:%02d:%02d".format(
        Locale.ROOT,
        s / 3600,
        (s / 60) % 60,
        s % 60
    )
}

@Composable
private fun UsageCard(subscription: Subscription) {
    val palette = LocalPalette.current
    val used = subscription.usedBytes
    val total = subscription.totalBytes
    val expire = subscription.expireEpochSeconds

    // With neither usage nor expiry known, the card is not drawn at all.
    if (used == null && expire == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(palette.card)
            .border(1.dp, palette.line, CardShape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            // Usage reads "used of total" when a quota exists and "used" alone otherwise. An
            // expiry with no usage leaves the left side empty.
            val left = when {
                used == null -> ""
                total != null -> "${gigabytes(used)} из ${gigabytes(total)}"
                else -> "Использовано ${gigabytes(used)}"
            }

            Text(
                text = left,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )

            if (expire != null) {
                // The expiry arrives in seconds and is multiplied by 1000 for Date. It uses the
                // device's locale and the medium date style.
                val date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                    .format(Date(expire * 1000))

                Text(
                    text = "до $date",
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        if (used != null && total != null) {
            // The fraction is clamped to 0..1, so usage over the quota shows a full bar. Above 0.9
            // it turns to the danger color; for example, 9.5 GB used of 10 GB gives 0.95 and a red
            // bar.
            val fraction = (used.toFloat() / total).coerceIn(0f, 1f)
            val barColor = if (fraction > 0.9f) palette.danger else palette.accent

            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape),
                color = barColor,
                trackColor = palette.line,
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
    }
}

// Draws one selectable server entry: its flag, name, transport label,
// and a delay, no-response or progress indicator.
@Composable
fun ServerRow(
    server: Server,
    selected: Boolean,
    measured: Boolean,
    delay: Long?,
    pinging: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The right-hand indicator picks the first case that applies: a measured delay, then "no
    // response" when measured is true but the delay is null, then a spinner while pinging,
    // otherwise nothing. The title is recomputed only when the name changes, and the transport
    // label only when outbound changes.
    val palette = LocalPalette.current

    val title = remember(server.name) { server.title() }
    val subtitle = remember(server.outbound) { server.transportLabel() }

    // A selected row gets a 2 dp accent border instead of the 1 dp line. When enabled is false the
    // row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(palette.card)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) palette.accent else palette.line,
                shape = CardShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag and its spacer appear only when the title yields a flag.
        title.flag?.let { flag ->
            Text(flag, fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                text = title.name,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty transport label hides the second line.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = palette.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        when {
            delay != null -> Text(
                text = "$delay мс",
                color = palette.accent,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
            measured -> Text(
                text = "нет ответа",
                color = palette.danger,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
            )
            pinging -> CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}

// Formats a byte count as binary gigabytes with one decimal.
private fun gigabytes(bytes: Long): String =
    String.format(Locale.getDefault(), "%.1f \u0413\u0411", bytes / 1.073741824E9)

// The import screen's layout: a logo, the title, a link field with paste
// support, an optional error line and the add button.
@Composable
private fun ImportScreen(
    loading: Boolean,
    error: String?,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The link is held in local state and submitted as typed. Only pasted text is trimmed.
    val ctx = LocalContext.current
    val p = LocalPalette.current
    var link by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp)) {
        // The back tile is aligned to the top start, separate from the centered column, so it
        // stays in the corner.
        Box(Modifier.align(Alignment.TopStart)) { IconTile(R.drawable.ic_back, "Назад", onBack) }
        Column(Modifier.align(Alignment.Center).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Clip comes before graphicsLayer, so the 1.24x zoom is applied to the image inside
            // the circle and the overflow is cut off. The backdrop uses DarkPalette.bg, not p, so
            // it stays the same whatever palette is current.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .background(DarkPalette.bg)
                    .graphicsLayer { scaleX = 1.24f; scaleY = 1.24f },
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(20.dp))
            Text("ZalveLor Plus", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text("Вставьте ссылку подписки, чтобы подключиться", color = p.muted, fontSize = 14.sp,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // Paste reads the first clipboard item as text and trims it. An empty clipboard leaves
            // the field unchanged.
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current,
                label = subscriptionLinkLabel,
                // Paste button right in the field.
                trailingIcon = {
                    TextButton(onClick = {
                        val cb = ctx.getSystemService(ClipboardManager::class.java)
                        val text = cb.primaryClip?.getItemAt(0)?.coerceToText(ctx)
                        if (text != null) link = text.toString().trim()
                    }, content = insertLabel)
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = p.line),
                shape = ControlShape,
            )
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = p.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
            // The button is disabled while loading or when the link is blank. A load error is
            // shown above it, in the error slot.
            PrimaryButton(
                text = if (loading) "Загрузка…" else "Добавить",
                enabled = !loading && link.isNotBlank(),
                onClick = { onSubmit(link) },
            )
        }
    }
}

private suspend fun fetchAccountWithTrial(
    api: ApiClient,
    wantTrial: MutableState<Boolean>,
): Account {
    // The account is fetched first. For example, after a sign-up with a trial available,
    // startTrial's account is returned; after a plain login, or if no trial is left, the fetched
    // account is returned unchanged.
    val account = api.me()
    return if (wantTrial.value && account.trialAvailable) {
        api.startTrial()
    } else {
        account
    }
}

/**
 * These wrappers each return the Account their call produces, and accountAction then applies it.
 */
private suspend fun startTrialAccount(api: ApiClient): Account = api.startTrial()

private suspend fun renewAccount(api: ApiClient): Account = api.renew()

private suspend fun buyDeviceAccount(api: ApiClient): Account = api.buyDevice()

private suspend fun testExpireAccount(api: ApiClient): Account = api.testExpire()

private suspend fun deleteAccountDevice(api: ApiClient, device: AccountDevice): Account? {
    // This returns null because the device change shows up through the device list reload in
    // accountAction. The account itself is not applied again.
    api.deleteDevice(device.hwid)
    return null
}

private suspend fun redeemPromoCode(api: ApiClient, code: String): Account =
    api.redeemPromo(code)

/**
 * The amount is read when the action runs, so it is whatever TopUpScreen last stored.
 */
private suspend fun topUpAccount(client: ApiClient, topUpAmount: MutableState<Int>): Account {
    return client.fakeTopUp(topUpAmount.value)
}

private suspend fun logoutSession(
    api: ApiClient,
    hasSession: MutableState<Boolean>,
    account: MutableState<Account?>,
    devices: MutableState<List<AccountDevice>?>,
    history: MutableState<List<HistoryItem>>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    subscription: MutableState<Subscription?>,
    selected: MutableState<String?>,
    screen: MutableState<Screen>,
) {
    // The local session is ended even when the server-side logout fails.
    runCatching { api.logout() }
    // The local teardown here is the same one used for a 401.
    endSession(api, hasSession, account, devices, history, storage, pings, context, vpnState, subscription, selected, screen)
}

private suspend fun resetTestSession(
    api: ApiClient,
    hasSession: MutableState<Boolean>,
    account: MutableState<Account?>,
    devices: MutableState<List<AccountDevice>?>,
    history: MutableState<List<HistoryItem>>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long?>,
    context: Context,
    vpnState: State<VpnState>,
    subscription: MutableState<Subscription?>,
    selected: MutableState<String?>,
    screen: MutableState<Screen>,
    accountError: MutableState<String?>,
) {
    // The session ends only if testReset succeeds. Any ApiException, including a 401, leaves the
    // session in place and shows the message in the cabinet.
    try {
        api.testReset()
        endSession(api, hasSession, account, devices, history, storage, pings, context, vpnState, subscription, selected, screen)
    } catch (e: ApiException) {
        accountError.value = e.message
    }
}
