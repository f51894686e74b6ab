package com.zalvelor.app

import androidx.compose.runtime.MutableState

private suspend fun fetchAccountWithTrial(
    api: ApiClient,
    wantTrial: MutableState<Boolean>,
): Account {
    val account = api.me()
    // A trial starts only when requested and the account just fetched allows it; otherwise that
    // account is returned.
    return if (wantTrial.value && account.trialAvailable) {
        api.startTrial()
    } else {
        account
    }
}
