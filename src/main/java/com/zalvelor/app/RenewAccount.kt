package com.zalvelor.app

/**
 * Returns the account the server reports after renewal.
 */
private suspend fun renewAccount(api: ApiClient): Account = api.renew()
