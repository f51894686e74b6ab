package com.zalvelor.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readScreen(state: MutableState<Screen>): Screen = state.value

private fun readSubscription(state: MutableState<Subscription?>): Subscription? = state.value

private fun readSelected(state: MutableState<String?>): String? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readPinging(state: MutableState<Boolean>): Boolean = state.value
private fun writePinging(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readError(state: MutableState<String?>): String? = state.value

private fun readSignedIn(state: MutableState<Boolean>): Boolean = state.value
private fun writeSignedIn(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readAccount(state: MutableState<Account?>): Account? = state.value

private fun readDevices(state: MutableState<List<AccountDevice>?>): List<AccountDevice>? = state.value

private fun readHistory(state: MutableState<List<HistoryItem>>): List<HistoryItem> = state.value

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
    // The flag is set before launch, so a second call made before the coroutine starts also
    // returns here; only one ping run goes at a time.
    if (readPinging(pingingState)) return
    writePinging(pingingState, true)
    // Old results are cleared up front, so names from a previous server list never linger while
    // new times arrive one server at a time.
    pings.clear()
    scope.launch {
        try {
            TcpPing.measureAll(servers) { server, ms -> pings[server.name] = ms }
        } finally {
            writePinging(pingingState, false)
        }
    }
}

/**
 * Загружает подписку по ссылке [url], сохраняет её, при необходимости выбирает
 * первый сервер и пингует серверы.
 */
private fun loadAccountSubscription(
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
    // Set before launch so the check in applyAccount sees a load in progress and does not start a
    // second one.
    writeLoading(loadingState, true)
    writeError(errorState, null)
    scope.launch {
        try {
            val sub = withContext(Dispatchers.IO) { fetchSubscription(context, url) }
            storage.saveSubscription(sub)
            writeSubscription(subscriptionState, sub)
            // Keeps the current choice if the new list still has that server; otherwise picks the
            // first. An empty server list makes first() throw, which lands in the error branch
            // after the subscription is already saved.
            if (sub.servers.none { it.name == readSelected(selectedState) }) {
                writeSelected(selectedState, sub.servers.first().name)
                storage.setSelectedServer(readSelected(selectedState))
            }
            // Runs in its own coroutine on the same scope, so loading ends without waiting for the
            // pings.
            pingServers(pings, scope, pingingState, sub.servers)
            // Only the import screen moves on to main; any other screen stays as it is.
            if (readScreen(screenState) == Screen.IMPORT) writeScreen(screenState, Screen.MAIN)
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            writeError(errorState, e.message ?: "Не удалось загрузить подписку")
        } finally {
            writeLoading(loadingState, false)
        }
    }
}

/** Запускает VPN-сервис. */
private fun startVpn(context: Context) {
    // Android requires a service started this way to call startForeground soon after, or the
    // system stops it.
    context.startForegroundService(Intent(context, ZalveLorService::class.java))
}

/** Останавливает VPN, только если он не отключён. */
private fun stopVpnIfRunning(context: Context, vpnState: State<VpnState>) {
    // No stop intent is sent when already disconnected, so the service is not started just to stop
    // it.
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
    writeAccount(accountState, account)
    val url = account.subscriptionUrl
    if (account.active && url != null) {
        // No reload when this URL is already loaded or another load is running.
        if (readSubscription(subscriptionState)?.url != url && !readLoading(loadingState)) {
            loadAccountSubscription(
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
    api.clearSession()
    writeSignedIn(signedInState, false)
    writeAccount(accountState, null)
    writeDevices(devicesState, null)
    writeHistory(historyState, emptyList())
    dropSubscription(storage, pings, context, vpnState, subscriptionState, selectedState)
    writeScreen(screenState, Screen.MAIN)
}
