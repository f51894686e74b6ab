package com.zalvelor.app

import androidx.compose.runtime.MutableState

/**
 * The amount is read once here; later edits don't change this request.
 */
private suspend fun topUpAccount(client: ApiClient, topUpAmount: MutableState<Int>): Account {
    return client.fakeTopUp(topUpAmount.value)
}
