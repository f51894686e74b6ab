package com.zalvelor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 3 of 10 of the MainActivityKt class. It holds the coroutine-driven
// account helpers: refreshing the account data and running a guarded account action.
// Used here, declared in other parts:
//   private fun isAccountBusy(state: MutableState<Boolean>): Boolean
//   private fun setAccountBusy(state: MutableState<Boolean>, value: Boolean)
//   private fun setDevices(state: MutableState<List<AccountDevice>>, list: List<AccountDevice>)
//   private fun setHistory(state: MutableState<List<HistoryItem>>, list: List<HistoryItem>)
//   private fun setErrorMessage(state: MutableState<String>, s: String?)
//   applyAccount
//   endSession
private fun refreshAccount(
    api: ApiClient,
    scope: CoroutineScope,
    accountError: MutableState<String>,
    account: MutableState<Account?>,
    subscription: MutableState<Subscription?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    storage: Storage,
    context: Context,
    activeProfile: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pinging: MutableState<Boolean>,
    view: MutableState<Screen>,
    vpnState: State<VpnState>,
    devices: MutableState<List<AccountDevice>>,
    payments: MutableState<List<HistoryItem>>,
    hasToken: MutableState<Boolean>
) {
    // Without a session there is nothing to fetch.
    if (!api.hasSession) return
    setErrorMessage(accountError, null)
    scope.launch {
        try {
            val me = api.me()
            applyAccount(account, subscription, loading, scope, error, storage, context, activeProfile, pings, pinging, view, vpnState, me)
            // These run in order after the account is applied, so a failure here leaves the new
            // account in place.
            setDevices(devices, api.devices())
            setHistory(payments, api.history())
        } catch (e: ApiException) {
            // A 401 ends the whole session; any other API error only shows its message.
            if (e.status == 401) {
                endSession(api, hasToken, account, devices, payments, storage, pings, context, vpnState, subscription, activeProfile, view)
            } else {
                setErrorMessage(accountError, e.message)
            }
        }
    }
}

private fun accountAction(
    scope: CoroutineScope,
    accountBusy: MutableState<Boolean>,
    accountError: MutableState<String>,
    api: ApiClient,
    account: MutableState<Account?>,
    subscription: MutableState<Subscription?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    storage: Storage,
    context: Context,
    activeProfile: MutableState<String?>,
    pings: SnapshotStateMap<String, Long?>,
    pinging: MutableState<Boolean>,
    view: MutableState<Screen>,
    vpnState: State<VpnState>,
    devices: MutableState<List<AccountDevice>>,
    payments: MutableState<List<HistoryItem>>,
    hasToken: MutableState<Boolean>,
    action: suspend () -> Account?
) {
    // The busy flag is checked and set before launching, so a second call made while an action is
    // still running returns at once instead of starting a parallel one.
    if (isAccountBusy(accountBusy)) return
    setAccountBusy(accountBusy, true)
    setErrorMessage(accountError, null)
    scope.launch {
        try {
            // A null result leaves the current account untouched but still refreshes devices and
            // history.
            action()?.let {
                applyAccount(account, subscription, loading, scope, error, storage, context, activeProfile, pings, pinging, view, vpnState, it)
            }
            // Session is checked again after the action, so devices and history are fetched only
            // while a session still exists.
            if (api.hasSession) {
                setDevices(devices, api.devices())
                setHistory(payments, api.history())
            }
        } catch (e: ApiException) {
            if (e.status == 401) {
                endSession(api, hasToken, account, devices, payments, storage, pings, context, vpnState, subscription, activeProfile, view)
            } else {
                setErrorMessage(accountError, e.message)
            }
        } finally {
            // Runs on success, on a caught error and on an uncaught one, so the busy flag is
            // always released.
            setAccountBusy(accountBusy, false)
        }
    }
}
