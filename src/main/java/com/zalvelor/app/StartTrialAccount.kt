package com.zalvelor.app

/**
 * Returns the account the server reports once the trial starts.
 */
private suspend fun startTrialAccount(api: ApiClient): Account = api.startTrial()
