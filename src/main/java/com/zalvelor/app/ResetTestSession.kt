package com.zalvelor.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun resetTestSession(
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
    accountError: MutableState<String?>,
) {
    try {
        api.testReset()
        // Local session state is cleared only after the server reset succeeds.
        endSession(api, hasSession, account, devices, history, storage, pings, context, vpnState, subscription, selected, screen)
    } catch (e: ApiException) {
        // If the reset fails, endSession is skipped and only the error message is recorded.
        accountError.value = e.message
    }
}
