package com.zalvelor.app

import androidx.compose.runtime.MutableState

private suspend fun verifyLoginCode(
    api: ApiClient,
    onLoggedIn: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
) {
    api.verify(email.value, code.value)
    // Runs only if verify returns without throwing; errors reach the caller.
    onLoggedIn()
}
