package com.zalvelor.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helper functions behind the app root's actions (logout, refresh, connect and server
// selection) and the main screen composable with its server list.
// Members used here but declared elsewhere in this file:
//   private fun startVpn(context: Context)
//   private fun vpnState(state: State<VpnState>): VpnState
//   private fun setScreen(state: MutableState<Screen>, screen: Screen)
//   private fun setSubscription(state: MutableState<Subscription?>, subscription: Subscription?)
//   private fun setText(state: MutableState<String?>, s: String?)
//   private fun setError(state: MutableState<String?>, s: String?)
internal suspend fun refreshAll(
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long>,
    context: Context,
    vpnState: State<VpnState>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    loading.value = true
    error.value = null
    val sub = client.getSubscription()
    sub.onSuccess { s ->
        setSubscription(subscription, s)
        // This replaces the value set just above, so the state ends up holding the current Xray
        // profile derived from the fetched subscription.
        setSubscription(subscription, WireGuard.currentXrayProfile(s))
        pings.clear()
    }.onFailure { e ->
        error.value = e.message
    }
    // The account is checked after the subscription fetch so that a disabled account wipes even a
    // subscription that was just loaded.
    val acc = client.getAccount()
    acc.onSuccess { a ->
        account.value = a
        accountError.value = null
        if (!a.xrayEnabled) {
            if (vpnState.value !is VpnState.Disconnected) {
                // The tunnel is stopped before the stored subscription is removed, and only when
                // it is not already disconnected.
                context.startService(ZalveLorService.stopIntent(context))
            }
            storage.removeSubscription()
            setSubscription(subscription, null)
            selectedServer.value = null
        }
    }.onFailure { e ->
        accountError.value = friendlyError(e)
    }
    // Devices are fetched only while a subscription exists; a failed fetch keeps the previous
    // count rather than clearing it.
    if (subscription.value != null) {
        client.getDevices().onSuccess { d ->
            deviceCount.value = d.devices.size
        }
    } else {
        deviceCount.value = null
    }
    // Loading is cleared before the server fetch, so the server merge below runs without the
    // loading flag.
    loading.value = false
    // With no subscription there is nothing to merge servers into.
    if (subscription.value == null) return
    val result = client.getServers()
    result.onSuccess { s ->
        val p = WireGuard.currentXrayProfile(subscription.value!!)
        setSubscription(subscription, ServerSelection.merge(p, s))
        // Pings are keyed by server name and are dropped whenever the server list is replaced.
        pings.clear()
    }.onFailure { e ->
        error.value = friendlyServerError(e)
    }
}

internal suspend fun refreshServers(
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long>,
    context: Context,
    vpnState: State<VpnState>,
    screen: MutableState<Screen>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    loading.value = true
    error.value = null
    val acc = client.getAccount()
    acc.onSuccess { a ->
        account.value = a
        accountError.value = null
        if (!a.xrayEnabled) {
            if (vpnState.value !is VpnState.Disconnected) {
                context.startService(ZalveLorService.stopIntent(context))
            }
            storage.removeSubscription()
            setSubscription(subscription, null)
            selectedServer.value = null
            setScreen(screen, Screen.MAIN)
            loading.value = false
            // onSuccess is inline, so this return leaves refreshServers itself, skipping the
            // server fetch; loading is cleared just above because the final reset is never
            // reached.
            return
        }
    }.onFailure { e ->
        accountError.value = friendlyError(e)
    }
    val result = client.getServers()
    result.onSuccess { servers ->
        val p = WireGuard.currentXrayProfile(subscription.value!!)
        setSubscription(subscription, ServerSelection.merge(p, servers))
        pings.clear()
    }.onFailure { e ->
        error.value = friendlyServerError(e)
    }
    loading.value = false
}

private fun appUpdateOf(state: MutableState<AppUpdate?>): AppUpdate? = state.value

private fun logout(
    context: Context,
    storage: Storage,
    pings: SnapshotStateMap<String, Long>,
    vpnState: State<VpnState>,
    subscription: MutableState<Subscription?>,
    selectedServer: MutableState<String?>,
    screen: MutableState<Screen>,
) {
    if (vpnState.value !is VpnState.Disconnected) {
        context.startService(ZalveLorService.stopIntent(context))
    }
    storage.removeSubscription()
    setSubscription(subscription, null)
    setText(selectedServer, null)
    pings.clear()
    setScreen(screen, Screen.MAIN)
}

private fun launchRefreshAll(
    scope: CoroutineScope,
    client: ApiClient,
    subscription: MutableState<Subscription?>,
    account: MutableState<Account?>,
    accountError: MutableState<String?>,
    deviceCount: MutableState<Int?>,
    storage: Storage,
    pings: SnapshotStateMap<String, Long>,
    context: Context,
    vpnState: State<VpnState>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedServer: MutableState<String?>,
) {
    // Each call starts a new coroutine; calls made while one is still running are not joined or
    // cancelled.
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
    pings: SnapshotStateMap<String, Long>,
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
    error.value = null
    // prepare returns null when VPN consent is already granted; otherwise the returned intent must
    // be launched to ask the user first.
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
    selectedServer.value = server.name
    // The choice is written to storage as well as held in state.
    storage.setSelectedServer(server.name)
    // Switching servers while connected reconnects through the chosen server.
    if (vpnState.value is VpnState.Connected) startVpn(context)
}

@Composable
private fun MainScreen(
    account: Account?,
    deviceCount: Int?,
    onOpenCabinet: () -> Unit,
    subscription: Subscription,
    selectedName: String?,
    vpnState: VpnState,
    pings: Map<String, Long>,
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
    // Falls back to the first server when nothing is selected or the saved name is no longer
    // listed; first() throws if the list is empty.
    val current = subscription.servers.find { it.name == selectedName }
        ?: subscription.servers.first()
    LazyColumn(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        mainScreenItems(error, subscription, account, onOpenCabinet, onOpenSettings,
            vpnState, current, onConnect, onDisconnect, p, deviceCount, pinging,
            onPing, loading, onRefresh, pings, onSelect, this)
    }
}
