package com.zalvelor.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun logoutSession(
    api: ApiClient,
    hasSession: MutableState<Boolean>,
    account: MutableState<Account?>,
    devices: MutableState<List<AccountDevice>>,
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
    // runCatching absorbs any Throwable from logout, so callers never see a logout error and this
    // always runs.
    endSession(api, hasSession, account, devices, history, storage, pings, context, vpnState, subscription, selected, screen)
}
