package com.zalvelor.app

import androidx.compose.runtime.MutableState

private suspend fun loginRequestCode(
    api: ApiClient,
    register: Boolean,
    email: MutableState<String>,
    testCode: MutableState<String>,
    codeSent: MutableState<Boolean>,
    offerSwitch: MutableState<Boolean>,
) {
    try {
        val devCode = api.requestCode(email.value, register)
        testCode.value = devCode
        // Set only after requestCode returns, so a failure leaves codeSent unchanged.
        codeSent.value = true
    } catch (e: ApiException) {
        // Предложить переключиться между входом и регистрацией
        offerSwitch.value = e.code == "account_not_found" || e.code == "account_exists"
        // Rethrown so the caller still handles the error.
        throw e
    }
}
